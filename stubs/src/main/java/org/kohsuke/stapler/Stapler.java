/*
 * Stand-in for Stapler's org.kohsuke.stapler.Stapler: the request being served on this thread.
 * serve() plays the web layer: it makes a request current, runs a handler, and answers with the
 * HttpResponse it returns or throws.
 */
package org.kohsuke.stapler;

public final class Stapler {

    private static final ThreadLocal<StaplerRequest2> REQUEST = new ThreadLocal<>();

    private Stapler() {}

    /** The code behind one URL. */
    @FunctionalInterface
    public interface Handler {
        Object handle(StaplerRequest2 req, StaplerResponse2 rsp) throws Exception;
    }

    public static StaplerRequest2 getCurrentRequest2() {
        return REQUEST.get();
    }

    /** Serves {@code req} with {@code handler} and returns the response it produced. */
    public static StaplerResponse2 serve(StaplerRequest2 req, Handler handler) throws Exception {
        StaplerResponse2 rsp = new StaplerResponse2();
        StaplerRequest2 previousRequest = REQUEST.get();
        REQUEST.set(req);
        try {
            Object result = handler.handle(req, rsp);
            if (result instanceof HttpResponse r) {
                r.generateResponse(req, rsp, null);
            }
        } catch (HttpResponses.HttpResponseException e) {
            e.generateResponse(req, rsp, null);
        } finally {
            REQUEST.set(previousRequest);
        }
        return rsp;
    }
}
