/*
 * Stand-in for Jenkins core's hudson.ExtensionList: the extensions of the running host that are
 * assignable to a type, one instance per extension class.
 */
package hudson;

import java.util.AbstractList;
import java.util.List;

import jenkins.model.Jenkins;

public final class ExtensionList<T> extends AbstractList<T> {

    private final List<T> items;

    private ExtensionList(List<T> items) {
        this.items = List.copyOf(items);
    }

    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return new ExtensionList<>(Jenkins.get().extensions(type));
    }

    public static <T> T lookupSingleton(Class<T> type) {
        ExtensionList<T> all = lookup(type);
        if (all.size() != 1) {
            throw new IllegalStateException("Expected one " + type.getName() + " extension, found " + all.size());
        }
        return all.get(0);
    }

    /** The registered instance of exactly that class, or null. */
    public <U extends T> U getInstance(Class<U> type) {
        for (T t : items) {
            if (t.getClass() == type) {
                return type.cast(t);
            }
        }
        return null;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
