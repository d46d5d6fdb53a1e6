/*
 * Stand-in for Jenkins core's hudson.model.Descriptor: the singleton describing a kind of thing,
 * whose settings load from and save to <root>/<id>.xml.
 */
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

public abstract class Descriptor<T> {

    private static final Logger LOGGER = Logger.getLogger(Descriptor.class.getName());

    /** A form value that was refused, reported against a field. */
    public static final class FormException extends Exception {
        private static final long serialVersionUID = 1L;
        private final String formField;

        public FormException(String message, String formField) {
            super(message);
            this.formField = formField;
        }

        public String getFormField() {
            return formField;
        }
    }

    public String getId() {
        return getClass().getName();
    }

    public String getDisplayName() {
        return getId();
    }

    private XmlFile getConfigFile() {
        return new XmlFile(new File(Jenkins.get().getRootDir(), getId() + ".xml"));
    }

    /** Loads saved fields over the current values; fields the file lacks keep theirs. */
    public synchronized void load() {
        XmlFile f = getConfigFile();
        if (f.exists()) {
            f.unmarshal(this);
        }
    }

    public synchronized void save() {
        try {
            getConfigFile().write(this);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save " + getId(), e);
        }
    }
}
