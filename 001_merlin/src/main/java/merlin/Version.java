/*
 * Derives the display name from the first two dot-separated parts of REVISION. For example,
 * "2009.2.1028" gives FULL_NAME "Pathfinder 2009.2", and BASE_TITLE copies it. LM_VERSION is the
 * product version used for license checkout.
 */
package merlin;

import java.util.StringTokenizer;

public class Version
{
   static public final String NAME = "Pathfinder";
   static public final String FULL_NAME; 
   static public final String BASE_TITLE;
   static public final String REVISION = "2009.2.1028";
   static public final String LM_VERSION = "2009.10";
   
   static {
      final StringTokenizer st = new StringTokenizer(REVISION, ".");
      assert st.countTokens() >= 2; // there should be at least two tokens
      final String u1 = st.nextToken();
      final String u2 = st.nextToken();
      final String version = u1 + "." + u2;
      FULL_NAME = NAME + " " + version;
      BASE_TITLE = FULL_NAME;
   }
}
