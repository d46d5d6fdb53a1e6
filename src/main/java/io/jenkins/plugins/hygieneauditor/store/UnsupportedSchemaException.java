/*
 * Checked IOException subtype raised when a data file's schemaVersion exceeds the supported one,
 * so callers can tell it apart from plain read failures.
 */
package io.jenkins.plugins.hygieneauditor.store;

import java.io.IOException;

/** The store file was written by a newer plugin and does not forward-read safely. */
public class UnsupportedSchemaException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnsupportedSchemaException(String message) {
        super(message);
    }
}
