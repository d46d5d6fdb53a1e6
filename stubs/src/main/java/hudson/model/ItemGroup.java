/*
 * Stand-in for Jenkins core's hudson.model.ItemGroup: the root or a folder, holding named items.
 */
package hudson.model;

import java.io.File;
import java.util.Collection;

public interface ItemGroup<T extends Item> extends ModelObject {

    String getFullName();

    String getFullDisplayName();

    String getUrl();

    File getRootDir();

    Collection<T> getItems();

    T getItem(String name);

    /** Forgets an item that was deleted. */
    void onDeleted(T item);
}
