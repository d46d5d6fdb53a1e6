/*
 * Stand-in for Jenkins core's hudson.util.FormValidation: the verdict of a live form check.
 */
package hudson.util;

public final class FormValidation {

    public enum Kind { OK, WARNING, ERROR }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    /**
     * The message is kept raw here and in error; Jenkins core escapes both as HTML.
     */
    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }
}
