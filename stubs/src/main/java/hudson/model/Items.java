/*
 * Stand-in for Jenkins core's hudson.model.Items: walks item trees and locates config files.
 */
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;

public final class Items {

    private Items() {}

    /** Every item of {@code type} below {@code root} that {@code auth} may read, depth first. */
    public static <T extends Item> Iterable<T> allItems2(Authentication auth, ItemGroup<?> root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(auth, root, type, out);
        return out;
    }

    private static <T extends Item> void collect(Authentication auth, ItemGroup<?> group, Class<T> type, List<T> out) {
        for (Item i : group.getItems()) {
            if (!i.getACL().hasPermission2(auth, Item.READ)) {
                continue;
            }
            if (type.isInstance(i)) {
                out.add(type.cast(i));
            }
            if (i instanceof ItemGroup<?> g) {
                collect(auth, g, type, out);
            }
        }
    }

    /** Puts {@code item} among the {@code items} of {@code group}, its parent, and writes its config.xml. */
    public static <T extends Item> T add(ItemGroup<?> group, Map<String, ? super T> items, T item) throws IOException {
        if (item.getParent() != group) {
            throw new IllegalArgumentException(item.getName() + " belongs to another parent");
        }
        synchronized (group) {
            items.put(item.getName(), item);
        }
        item.save();
        return item;
    }

    public static XmlFile getConfigFile(Item item) {
        return new XmlFile(new File(item.getRootDir(), "config.xml"));
    }
}
