/*
 * Loads the native libraries once in a static block, then prints the proxy type and string that
 * the native lookup reports.
 */
package eltabex;

import junit.framework.TestCase;

public class Win32NativeTest
extends TestCase {

    static {
        EltaBex.loadLibraries();
    }

    public void testWinHttpGetDefaultProxyConfiguration() {
        Win32Native.ProxyConfig proxyConfig = Win32Native.getProxyConfig();
        System.out.println("Type: " + proxyConfig.type);
        System.out.println("Proxy: " + proxyConfig.proxy);
    }
}
