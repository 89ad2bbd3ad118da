/*
 * Identity strings for the application; FULL_APP_NAME joins APP_NAME and REVISION.
 */
package eltabex;

public class Version
{
    public static final String REVISION = "2009.1.0924";
    public static final String LM_VERSION = "2009.09";
    public static final String APP_NAME = "EltaBex";
    public static final String FULL_APP_NAME = APP_NAME+" - Version "+REVISION;
}
