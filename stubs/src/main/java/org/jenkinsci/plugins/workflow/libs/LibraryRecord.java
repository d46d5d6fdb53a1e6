/*
 * Stand-in for the pipeline-groovy-lib plugin's LibraryRecord: a library version one run loaded,
 * the directory its checkout went to under the run's libs/, and the global variables it defined.
 */
package org.jenkinsci.plugins.workflow.libs;

import java.util.Set;
import java.util.TreeSet;

public class LibraryRecord {

    private final String name;
    private final String version;
    private final String directoryName;
    private final Set<String> variables;

    public LibraryRecord(String name, String version, String directoryName, Set<String> variables) {
        this.name = name;
        this.version = version;
        this.directoryName = directoryName;
        this.variables = new TreeSet<>(variables);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public Set<String> getVariables() {
        return Set.copyOf(variables);
    }
}
