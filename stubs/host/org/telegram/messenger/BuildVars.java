// Stand-in for the host messenger app's BuildVars: only the members this plug-in calls.
// Each value is read from the System property of the same name when it is set.
package org.telegram.messenger;

public class BuildVars {

    // Base URL of the partner server.
    public static String AUTOMATICA_HOST = System.getProperty("AUTOMATICA_HOST", "http://127.0.0.1:8089");
    // Base URL of the pin/vendor server.
    public static String CHAMPION_HOST = System.getProperty("CHAMPION_HOST", "http://127.0.0.1:8090");
    public static boolean IN_DEBUG = Boolean.parseBoolean(System.getProperty("IN_DEBUG", "false"));
}
