/*
 * Stand-in for Jenkins core's hudson.util.ListBoxModel: the options of a drop-down.
 */
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    private static final long serialVersionUID = 1L;

    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Returns nothing, whereas Jenkins core's add returns the model for chaining.
     */
    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
