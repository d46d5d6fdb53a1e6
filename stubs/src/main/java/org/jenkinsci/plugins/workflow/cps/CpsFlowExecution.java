/*
 * Stand-in for the workflow-cps plugin's CpsFlowExecution: the execution of a Groovy pipeline
 * script, with the scripts it loaded.
 */
package org.jenkinsci.plugins.workflow.cps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class CpsFlowExecution extends FlowExecution {

    private final String script;
    private final Map<String, String> loadedScripts = new LinkedHashMap<>();

    public CpsFlowExecution(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public synchronized Map<String, String> getLoadedScripts() {
        return new LinkedHashMap<>(loadedScripts);
    }

    /** Records a script the run loaded under {@code name}. */
    public synchronized void addLoadedScript(String name, String text) {
        loadedScripts.put(name, text);
    }
}
