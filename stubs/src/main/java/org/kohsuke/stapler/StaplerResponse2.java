/*
 * Stand-in for Stapler's org.kohsuke.stapler.StaplerResponse2: an HTTP response that the code
 * writes and the caller reads back.
 */
package org.kohsuke.stapler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class StaplerResponse2 {

    private int status = 200;
    private String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body);

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * The message is appended as plain text after anything already written, whereas
     * HttpServletResponse.sendError clears the buffer and has the server render its own error
     * page.
     */
    public void sendError(int code, String message) {
        status = code;
        contentType = "text/plain;charset=UTF-8";
        writer.write(message);
    }

    public void sendRedirect(String location) {
        status = 302;
        headers.put("Location", location);
    }

    /** What was written to the body. */
    public String getBody() {
        writer.flush();
        return body.toString();
    }
}
