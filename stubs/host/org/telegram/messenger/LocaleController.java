// Stand-in for the host messenger app's LocaleController: only the members this plug-in calls.
package org.telegram.messenger;

public class LocaleController {

    /**
     * Returns the string resource res; the key is the resource's name and is not needed here.
     */
    public static String getString(String key, int res) {
        // The host app first looks the key up in its loaded language pack and only then falls back
        // to the resource.
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(String key, int res, Object... args) {
        return String.format(getString(key, res), args);
    }
}
