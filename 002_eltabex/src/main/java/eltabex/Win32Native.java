/*
 * Reads the system proxy setting through a native call and copies it into the JVM's standard http
 * and https proxy system properties. getProxyConfig returns null when the native call throws an
 * Exception. setJVMDefaultProxyProps does nothing for unknown or direct configurations and
 * otherwise parses the proxy string.
 */
package eltabex;

public class Win32Native {

    public static final int PROXY_CONFIG_UNKNOWN = -1;
    public static final int PROXY_CONFIG_DIRECT = 0;
    public static final int PROXY_CONFIG_NAMED = 1;

    public static class ProxyConfig {
        /**
         * Defaults to an unknown type and an empty string, a combination that
         * setJVMDefaultProxyProps leaves alone.
         */
        public int type = PROXY_CONFIG_UNKNOWN;
        public String proxy = "";
    }

    public static ProxyConfig getProxyConfig() {
        try {
            return jniGetProxyConfig();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private native static ProxyConfig jniGetProxyConfig();

    /**
     * A case-insensitive search that returns the first matching index, or -1 when there is none.
     */
    private static int findi(String[] arr, String value) {
        for (int i=0; i<arr.length; i++) {
            if (arr[i].equalsIgnoreCase(value))
                return i;
        }
        return -1;
    }

    public static void setJVMDefaultProxyProps(ProxyConfig cfg) {
        if (cfg.type == PROXY_CONFIG_UNKNOWN || cfg.type == PROXY_CONFIG_DIRECT)
            return;
        // if no https/http keywords are present,
        //   use proxy host[:port] for both https & http proxies

        String[] tokens = cfg.proxy.split("[=:;]");
        // Tokens come from splitting on '=', ':' and ';'. Example: "host" sets only the two host
        // properties; "host:8080" sets host and port for both protocols.
        if (tokens.length == 1) { // just proxy host, no port
            System.setProperty("http.proxyHost", tokens[0]);
            System.setProperty("https.proxyHost", tokens[0]);
        } else if (tokens.length == 2 && cfg.proxy.indexOf('=') == -1) { // assume proxy host and port
            System.setProperty("http.proxyHost", tokens[0]);
            System.setProperty("http.proxyPort", tokens[1]);
            System.setProperty("https.proxyHost", tokens[0]);
            System.setProperty("https.proxyPort", tokens[1]);
        } else {
            // per-protocol entries, e.g. http=host:port;https=host:port
            int ixHttp = findi(tokens, "http");
            int ixHttps = findi(tokens, "https");
            // Example: "http=h1:80;https=h2:443" splits into http, h1, 80, https, h2, 443. The
            // http entry first sets both protocols to h1:80, then the https entry overrides https
            // with h2:443. A port that is missing or not numeric is stored as an empty string.
            if (ixHttp != -1) {
                String host = tokens[ixHttp+1];
                String port = tokens.length > ixHttp+2 && tokens[ixHttp+2].matches("\\d+") ? tokens[ixHttp+2] : "";
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", port);
            }
            if (ixHttps != -1) {
                String host = tokens[ixHttps+1];
                String port = tokens.length > ixHttps+2 && tokens[ixHttps+2].matches("\\d+") ? tokens[ixHttps+2] : "";
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", port);
            }
        }
    }
}
