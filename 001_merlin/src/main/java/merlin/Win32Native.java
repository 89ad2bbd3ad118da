/*
 * Reads the system proxy configuration through a native method and copies it into the JVM's http
 * and https proxy properties. getProxyConfig returns null if the native call throws an Exception.
 * setJVMDefaultProxyProps accepts a bare host, a host with a port, or a per-scheme list.
 */
package merlin;

public class Win32Native
{
   /**
    * Possible values of ProxyConfig.type. Only PROXY_CONFIG_NAMED leads to properties being set.
    */
   public static final int PROXY_CONFIG_UNKNOWN = -1, PROXY_CONFIG_DIRECT = 0, PROXY_CONFIG_NAMED = 1;
   
   public static class ProxyConfig
   {
      public int type = PROXY_CONFIG_UNKNOWN;
      public String proxy = "";
   }
   
   public static ProxyConfig getProxyConfig()
   {
      try
      {
         return jniGetProxyConfig();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }
   
   private static native ProxyConfig jniGetProxyConfig();
   
   /**
    * Case-insensitive linear search that returns the first matching index, or -1.
    */
   private static int findi(final String[] ss, final String key)
   {
      for (int i = 0; i < ss.length; ++i)
      {
         if (ss[i].equalsIgnoreCase(key))
            return i;
      }
      return -1;
   }
   
   public static void setJVMDefaultProxyProps(final ProxyConfig proxyConfig)
   {
      // Unknown and direct configurations leave any existing proxy properties untouched.
      if (PROXY_CONFIG_UNKNOWN == proxyConfig.type) return;
      if (PROXY_CONFIG_DIRECT == proxyConfig.type) return;
      
      // Splits on ':', ';' and '='. For example, "host:8080" gives two tokens with no '=', so both
      // schemes get host and port 8080. "http=h1:80;https=h2:443" gives [http,h1,80,https,h2,443]
      // and falls through to the per-scheme branch.
      final String[] tokens = proxyConfig.proxy.split("[:;=]");
      if (1 == tokens.length) //TODO validate
      {
         System.setProperty("http.proxyHost", tokens[0]);
         System.setProperty("https.proxyHost", tokens[0]);
      }
      else if (2 == tokens.length && -1 == proxyConfig.proxy.indexOf('=')) //TODO validate
      {
         System.setProperty("http.proxyHost", tokens[0]);
         System.setProperty("http.proxyPort", tokens[1]);
         System.setProperty("https.proxyHost", tokens[0]);
         System.setProperty("https.proxyPort", tokens[1]);
      }
      else
      {
         int i_http = findi(tokens, "http");
         int i_https = findi(tokens, "https");
         if (-1 != i_http)
         {
            final String host = tokens[i_http+1];
            // The port is used only if the token after the host is all digits; otherwise it
            // becomes an empty string.
            final String port = ((tokens.length > i_http + 2 && tokens[i_http+2].matches("\\d+")) ? tokens[i_http+2] : "");
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
         }
         // Runs after the http block, so an explicit https entry overrides the https values that
         // the http entry also set.
         if (-1 != i_https)
         {
            final String host = tokens[i_https+1];
            final String port = ((tokens.length > i_https + 2 && tokens[i_https+2].matches("\\d+")) ? tokens[i_https+2] : "");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
         }
      }
   }
}
