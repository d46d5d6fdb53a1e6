/*
 * Stand-in for Jenkins core's jenkins.model.GlobalConfigurationCategory: the group a configuration
 * section is shown in.
 */
package jenkins.model;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.ExtensionPoint;

public abstract class GlobalConfigurationCategory implements ExtensionPoint {

    public static <T extends GlobalConfigurationCategory> T get(Class<T> type) {
        return ExtensionList.lookupSingleton(type);
    }

    /** Sections that fit no other category. */
    @Extension
    public static class Unclassified extends GlobalConfigurationCategory {}
}
