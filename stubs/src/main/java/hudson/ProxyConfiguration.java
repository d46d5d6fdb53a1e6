/*
 * Stand-in for Jenkins core's hudson.ProxyConfiguration: this host has no proxy, so a URL is
 * opened directly.
 */
package hudson;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class ProxyConfiguration {

    private ProxyConfiguration() {}

    public static URLConnection open(URL url) throws IOException {
        return url.openConnection();
    }
}
