// Stand-in for the host messenger app's Theme: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.graphics.Color;

import com.quavivia.ProjectSettings;

import java.util.HashMap;

public class Theme {

    public static final String key_avatar_backgroundActionBarBlue = "avatar_backgroundActionBarBlue";
    public static final String key_avatar_actionBarSelectorBlue = "avatar_actionBarSelectorBlue";
    public static final String key_avatar_actionBarIconBlue = "avatar_actionBarIconBlue";
    public static final String key_windowBackgroundGray = "windowBackgroundGray";
    public static final String key_actionBarDefault = "actionBarDefault";
    public static final String key_actionBarDefaultSelector = "actionBarDefaultSelector";
    private static final String key_chats_name = "chats_name";

    /**
     * A theme made from a pin's project settings: its name and action bar colour.
     */
    public static class ThemeInfo {
        public final String name;
        public final int actionBarColor;

        public ThemeInfo(String name, int actionBarColor) {
            this.name = name;
            this.actionBarColor = actionBarColor;
        }
    }

    private static final HashMap<String, Integer> defaultColors = new HashMap<>();
    // Colours set over the defaults.
    private static final HashMap<String, Integer> currentColors = new HashMap<>();

    static {
        defaultColors.put(key_avatar_backgroundActionBarBlue, 0xff5b95c2);
        defaultColors.put(key_avatar_actionBarSelectorBlue, 0xff4981ad);
        defaultColors.put(key_avatar_actionBarIconBlue, 0xffffffff);
        defaultColors.put(key_windowBackgroundGray, 0xfff0f0f0);
        defaultColors.put(key_actionBarDefault, 0xff527da3);
        defaultColors.put(key_actionBarDefaultSelector, 0xff406d94);
        defaultColors.put(key_chats_name, 0xff222222);
    }

    /**
     * The colour set for the key, else its default; black for an unknown key.
     */
    public static synchronized int getColor(String key) {
        Integer color = currentColors.get(key);
        if (color == null) {
            color = defaultColors.get(key);
        }
        return color != null ? color : Color.BLACK;
    }

    /**
     * Sets the colour of the key; useDefault brings back the default instead.
     */
    public static synchronized void setColor(String key, int color, boolean useDefault) {
        if (useDefault) {
            currentColors.remove(key);
        } else {
            currentColors.put(key, color);
        }
    }

    /**
     * Brings back the default colours, as a new process of the host has them.
     */
    public static synchronized void resetColors() {
        currentColors.clear();
    }

    /**
     * Makes a theme named after the pin's bot with the settings' colour, given as hex without "#".
     */
    public static ThemeInfo createNewTheme(ProjectSettings settings) {
        return new ThemeInfo(settings.getBotName(), Color.parseColor("#" + settings.getColor()));
    }
}
