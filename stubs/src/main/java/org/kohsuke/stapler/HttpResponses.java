/*
 * Stand-in for Stapler's org.kohsuke.stapler.HttpResponses: ready-made answers. error() is thrown
 * by the code that refuses a request and answered with its status code.
 */
package org.kohsuke.stapler;

import java.io.IOException;

public final class HttpResponses {

    private HttpResponses() {}

    /** An answer that is thrown. */
    public static class HttpResponseException extends RuntimeException implements HttpResponse {
        private static final long serialVersionUID = 1L;
        private final transient HttpResponse response;

        public HttpResponseException(String message, HttpResponse response) {
            super(message);
            this.response = response;
        }

        @Override
        public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
            response.generateResponse(req, rsp, node);
        }
    }

    public static HttpResponse redirectTo(String url) {
        return (req, rsp, node) -> rsp.sendRedirect(url);
    }

    public static HttpResponse redirectToDot() {
        return redirectTo(".");
    }

    public static HttpResponseException error(int code, String message) {
        return new HttpResponseException(message, (req, rsp, node) -> rsp.sendError(code, message));
    }
}
