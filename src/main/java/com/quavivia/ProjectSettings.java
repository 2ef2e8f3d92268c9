/*
 * Holds the configuration a server returns for a pin, such as the bot to talk to, which chats are
 * allowed, theme colour, feature switches and an optional bot menu. getProjectSettings requests it
 * over Volley and emits it as an RxJava Single, with decode turning the JSON into an instance
 * whose pinSent starts false. save, restore and clear keep the same fields in the app's global
 * main SharedPreferences under keys ending in "_1". isEqual compares two instances, and applyTheme
 * pushes the colour into the Telegram theme.
 */
package com.quavivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavivia.automatica.R;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.Theme;

public class ProjectSettings {

    private static final String TAG = "ProjectSettings";

    /**
     * Id of the bot dialog; restore treats 0 as "nothing saved", so a stored id of 0 reads back as
     * no settings.
     */
    private long botId;
    /**
     * color holds hex digits without a leading '#', which applyTheme adds; pin is the value passed
     * to getProjectSettings, not a field read from the JSON.
     */
    private String botName, text, logo, color, pin;
    /**
     * Extra dialog ids allowed besides the bot, in server order; an empty array means only the bot
     * dialog passes isAllowedDialog.
     */
    private long[] allowedChats;
    private String photoSalt;
    private String venueSalt;
    /**
     * The only field with a setter, so it is the one value that changes after construction; save
     * persists it.
     */
    private boolean pinSent;
    private boolean hideAllChats;
    private boolean allowGallery, allowGeolocation, autoOpenLinks, sendInitialPin, allowFakeGeolocation;
    /**
     * Parallel lists: entry i of menuTitles pairs with entry i of menuActions, since decode adds
     * to both or neither.
     */
    private List<String> menuTitles, menuActions;
    /**
     * Filled by decode from the server or localized defaults; restore passes null for both because
     * save does not store them.
     */
    private String messageTitle, messageBody;

    private ProjectSettings() {

    }

    public ProjectSettings(long botId, String botName, String text, String logo, String color,
                           long[] allowedChats, String pin,
                           boolean allowGallery, boolean allowGeolocation, boolean hideAllChats,
                           boolean autoOpenLinks, boolean sendInitialPin, boolean allowFakeGeolocation,
                           String photoSalt, String venueSalt, List<String> menuTitles,
                           List<String> menuActions, String messageTitle, String messageBody,
                           boolean pinSent) {
        this.botId = botId;
        this.botName = botName;
        this.text = text;
        this.logo = logo;
        this.color = color;
        this.allowedChats = allowedChats;
        this.pin = pin;
        this.allowGallery = allowGallery;
        this.allowGeolocation = allowGeolocation;
        this.hideAllChats = hideAllChats;
        this.autoOpenLinks = autoOpenLinks;
        this.sendInitialPin = sendInitialPin;
        this.allowFakeGeolocation = allowFakeGeolocation;
        this.photoSalt = photoSalt;
        this.venueSalt = venueSalt;
        this.menuTitles = menuTitles;
        this.menuActions = menuActions;
        this.messageTitle = messageTitle;
        this.messageBody = messageBody;
        this.pinSent = pinSent;
    }

    public long getBotId() {
        return botId;
    }

    public String getBotName() {
        return botName;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public String getLogo() {
        return logo;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Linear scan over the array, so cost grows with the number of allowed chats; duplicates in
     * the array have no effect on the result.
     */
    public boolean isAllowedChat(long dialog_id) {
        for (long id : allowedChats) {
            if (dialog_id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bot's own dialog is allowed even when allowedChats is empty, e.g. botId 42 with [] gives
     * true for 42 and false for everything else.
     */
    public boolean isAllowedDialog(long dialog_id) {
        return dialog_id == getBotId() || isAllowedChat(dialog_id);
    }

    public boolean isAllowGallery() {
        return allowGallery;
    }

    public boolean isAllowGeolocation() {
        return allowGeolocation;
    }

    public boolean isHideAllChats() {
        return hideAllChats;
    }

    public boolean isAutoOpenLinks() {
        return autoOpenLinks;
    }

    public boolean isSendInitialPin() {
        return sendInitialPin;
    }

    public boolean isAllowFakeGeolocation() {
        return allowFakeGeolocation;
    }

    public String getPhotoSalt() {
        return photoSalt;
    }

    public String getVenueSalt() {
        return venueSalt;
    }

    /**
     * Only titles are checked; because decode keeps the two lists the same length, a non-empty
     * title list implies matching actions.
     */
    public boolean hasMenu() {
        return !menuTitles.isEmpty();
    }

    public List<String> getMenuTitles() {
        return menuTitles;
    }

    public List<String> getMenuActions() {
        return menuActions;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public boolean isPinSent() {
        return pinSent;
    }

    public void setPinSent(boolean pinSent) {
        this.pinSent = pinSent;
    }

    @Override
    public String toString() {
        return "ProjectSettings{" +
                "botId=" + botId +
                ", botName='" + botName + '\'' +
                ", text='" + text + '\'' +
                ", logo='" + logo + '\'' +
                ", color='" + color + '\'' +
                ", allowedChats=" + Arrays.toString(allowedChats) +
                ", pin='" + pin + '\'' +
                ", allowGallery='" + allowGallery + '\'' +
                ", allowGeolocation='" + allowGeolocation + '\'' +
                ", hideAllChats='" + hideAllChats + '\'' +
                ", autoOpenLinks='" + autoOpenLinks + '\'' +
                ", sendInitialPin='" + sendInitialPin + '\'' +
                ", allowFakeGeolocation='" + allowFakeGeolocation + '\'' +
                ", photoSalt='" + photoSalt + '\'' +
                ", venueSalt='" + venueSalt + '\'' +
                ", menuTitles='" + menuTitles + '\'' +
                ", menuActions='" + menuActions + '\'' +
                ", messageTitle='" + messageTitle + '\'' +
                ", messageBody='" + messageBody + '\'' +
                '}';
    }

    /**
     * Text fields compare ignoring case, except the two salts, which must match exactly; lists
     * must match in order. pinSent, messageTitle and messageBody are not compared, so a restored
     * copy with null messages can still equal a freshly decoded one.
     */
    public boolean isEqual(ProjectSettings other) {
        boolean eqBotId = botId == other.botId;
        boolean eqBotName = botName.equalsIgnoreCase(other.botName);
        boolean eqText = text.equalsIgnoreCase(other.text);
        boolean eqColor = color.equalsIgnoreCase(other.color);
        boolean eqLogo = logo.equalsIgnoreCase(other.logo);
        boolean eqPin = pin.equalsIgnoreCase(other.pin);
        boolean eqAllowedChats = Arrays.equals(allowedChats, other.allowedChats);
        boolean eqMenuTitles = menuTitles.equals(other.menuTitles);
        boolean eqMenuActions = menuActions.equals(other.menuActions);
        boolean eqAllowGallery = allowGallery == other.allowGallery;
        boolean eqAllowGeolocation = allowGeolocation == other.allowGeolocation;
        boolean eqAllowFakeGeolocation = allowFakeGeolocation == other.allowFakeGeolocation;
        boolean eqAutoOpenLinks = autoOpenLinks == other.autoOpenLinks;
        boolean eqSendInitialPin = sendInitialPin == other.sendInitialPin;
        boolean eqHideAllChats = hideAllChats == other.hideAllChats;
        boolean eqPhotoSalt = photoSalt.equals(other.photoSalt);
        boolean eqVenueSalt = venueSalt.equals(other.venueSalt);
        // Logs each field's match result at debug level, in the same order as the labels, so a
        // mismatch can be found in logcat.
        Log.d(TAG, String.format("Equals:\nid: %s\nname: %s\ntext: %s\ncolor: %s\nlogo: %s\npin: %s\nallowedChats: %s\nmenuTitles: %s\nmenuActions: %s\nallowedGallery: %s\nallowedGeolocation: %s\nallowedFakeGeolocation: %s\nautoOpenLinks: %s\nphotoSalt: %s\nvenueSalt: %s\nsendInitialPin: %s\nhideAllChats: %s",
                eqBotId, eqBotName, eqText, eqColor, eqLogo, eqPin, eqAllowedChats, eqMenuTitles, eqMenuActions, eqAllowGallery, eqAllowGeolocation, eqAllowFakeGeolocation, eqAutoOpenLinks, eqPhotoSalt, eqVenueSalt, eqSendInitialPin, eqHideAllChats));
        return eqBotId
                && eqBotName
                && eqText
                && eqColor
                && eqLogo
                && eqPin
                && eqAllowedChats
                && eqMenuTitles
                && eqMenuActions
                && eqAllowGallery
                && eqAllowGeolocation
                && eqAllowFakeGeolocation
                && eqAutoOpenLinks
                && eqSendInitialPin
                && eqHideAllChats
                && eqPhotoSalt
                && eqVenueSalt;
    }

    /**
     * getLong and getString throw JSONException when a required key is missing, and the caller in
     * getProjectSettings turns any exception into onError.
     */
    private static ProjectSettings decode(String pin, JSONObject result) throws Exception {
        long id = result.getLong("bot_tg_id");
        String name = result.getString("bot_name");
        String text = result.getString("text");
        String logo = result.getString("logo");
        String color = result.getString("color");
        String allowedChats = result.getString("allowed_chats");
        long[] allowedIds;
        // An empty string yields no ids rather than failing on Long.parseLong("").
        if (allowedChats.isEmpty()) {
            allowedIds = new long[0];
        } else {
            // Each comma-separated piece is trimmed before parsing, so "12, 34" gives [12, 34]; a
            // piece that is not a number, as in "12,,34", throws NumberFormatException.
            String[] parts = allowedChats.split(",");
            allowedIds = new long[parts.length];

            for (int i = 0; i < parts.length; i++) {
                allowedIds[i] = Long.parseLong(parts[i].trim());
            }
        }
        // A missing extra_options object becomes an empty one, so every option below falls back to
        // its stated default.
        JSONObject options = result.optJSONObject("extra_options");
        if (options == null) {
            options = new JSONObject();
        }
        // These defaults match the ones restore uses, so a value that was never sent reads back
        // the same after a save/restore round trip.
        boolean allowGallery = options.optBoolean("allow_gallery", true);
        boolean allowGeolocation = options.optBoolean("allow_geolocation", true);
        boolean hideAllChats = options.optBoolean("hide_all_chats", false);
        boolean autoOpenLinks = options.optBoolean("auto_open_links", false);
        boolean sendInitialPin = options.optBoolean("send_initial_pin", true);
        boolean allowFakeGeolocation = options.optBoolean("allow_fake_geolocation", false);
        String photoSalt = options.optString("photo_salt", "");
        String venueSalt = options.optString("venue_salt", "");
        List<String> menuTitles = new ArrayList<>();
        List<String> menuActions = new ArrayList<>();
        JSONArray menu = options.optJSONArray("bot_menu");
        if (menu != null) {
            for (int i = 0, length = menu.length(); i < length; i++) {
                // Throws if an element is not a JSON object; items lacking either title or action
                // are skipped so the two lists stay aligned.
                JSONObject menuItem = menu.getJSONObject(i);
                if (!menuItem.has("title") || !menuItem.has("action")) {
                    continue;
                }
                menuTitles.add(menuItem.getString("title"));
                menuActions.add(menuItem.getString("action"));
            }
        }
        JSONObject message = options.optJSONObject("message");
        if (message == null) {
            message = new JSONObject();
        }
        // Falls back to localized strings when the message object or one of its keys is absent.
        String messageTitle = message.optString("title", LocaleController.getString("ProjectSettingsTitle", R.string.ProjectSettingsTitle));
        String messageBody = message.optString("body", LocaleController.getString("ProjectSettingsBody", R.string.ProjectSettingsBody));
        // pinSent always starts false for a freshly fetched configuration.
        return new ProjectSettings(id, name, text, logo, color, allowedIds, pin,
                allowGallery, allowGeolocation, hideAllChats, autoOpenLinks, sendInitialPin,
                allowFakeGeolocation, photoSalt, venueSalt, menuTitles, menuActions, messageTitle,
                messageBody, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * restore right after save sees the new values.
     */
    public void save() {
        SharedPreferences.Editor sp = MessagesController.getGlobalMainSettings().edit();
        sp.putLong("project_bot_id_1", botId);
        sp.putString("project_bot_name_1", botName);
        sp.putString("project_text_1", text);
        sp.putString("project_logo_1", logo);
        sp.putString("project_color_1", color);
        sp.putString("project_pin_1", pin);
        // Stored as "12,34", the same comma format decode reads, so decodeAllowedChats can parse
        // it back.
        sp.putString("project_allowed_chats_1", encodeAllowedChats(allowedChats));
        sp.putBoolean("project_allow_gallery_1", allowGallery);
        sp.putBoolean("project_allow_geolocation_1", allowGeolocation);
        sp.putBoolean("project_hide_all_chats_1", hideAllChats);
        sp.putBoolean("project_auto_open_links_1", autoOpenLinks);
        sp.putBoolean("project_send_initial_pin_1", sendInitialPin);
        sp.putBoolean("project_allow_fake_geolocation_1", allowFakeGeolocation);
        sp.putString("project_photo_salt_1", photoSalt);
        sp.putString("project_venue_salt_1", venueSalt);
        sp.putString("project_menu_titles_1", asString(menuTitles));
        sp.putString("project_menu_actions_1", asString(menuActions));
        sp.putBoolean("project_pin_sent_1", pinSent);
        sp.apply();
    }

    /**
     * Returns null when no bot id is stored, which is how callers can tell there is no saved
     * configuration.
     */
    public static ProjectSettings restore() {
        SharedPreferences sp = MessagesController.getGlobalMainSettings();
        long botId = sp.getLong("project_bot_id_1", 0);
        if (botId != 0) {
            String botName = sp.getString("project_bot_name_1", "");
            String text = sp.getString("project_text_1", "");
            String logo = sp.getString("project_logo_1", "");
            String color = sp.getString("project_color_1", "");
            String pin = sp.getString("project_pin_1", "");
            // An absent key reads as "", which decodeAllowedChats turns into an empty array.
            long[] allowedChats = decodeAllowedChats(sp.getString("project_allowed_chats_1", ""));
            boolean allowGallery = sp.getBoolean("project_allow_gallery_1", true);
            boolean allowGeolocation = sp.getBoolean("project_allow_geolocation_1", true);
            boolean hideAllChats = sp.getBoolean("project_hide_all_chats_1", false);
            boolean autoOpenLinks = sp.getBoolean("project_auto_open_links_1", false);
            boolean sendInitialPin = sp.getBoolean("project_send_initial_pin_1", true);
            boolean allowFakeGeolocation = sp.getBoolean("project_allow_fake_geolocation_1", false);
            String photoSalt = sp.getString("project_photo_salt_1", "");
            String venueSalt = sp.getString("project_venue_salt_1", "");
            List<String> menuTitles = asList(sp.getString("project_menu_titles_1", ""));
            List<String> menuActions = asList(sp.getString("project_menu_actions_1", ""));
            boolean pinSent = sp.getBoolean("project_pin_sent_1", false);
            return new ProjectSettings(botId, botName, text, logo, color,
                    allowedChats, pin,
                    allowGallery, allowGeolocation, hideAllChats, autoOpenLinks, sendInitialPin,
                    allowFakeGeolocation,
                    photoSalt, venueSalt, menuTitles, menuActions,
                    null, null, pinSent);
        } else {
            return null;
        }
    }

    /**
     * Removes exactly the keys save writes, so a following restore returns null because the bot id
     * key is gone.
     */
    public static void clear() {
        SharedPreferences.Editor sp = MessagesController.getGlobalMainSettings().edit();
        sp.remove("project_bot_id_1");
        sp.remove("project_bot_name_1");
        sp.remove("project_text_1");
        sp.remove("project_logo_1");
        sp.remove("project_color_1");
        sp.remove("project_pin_1");
        sp.remove("project_allowed_chats_1");
        sp.remove("project_allow_gallery_1");
        sp.remove("project_allow_geolocation_1");
        sp.remove("project_hide_all_chats_1");
        sp.remove("project_auto_open_links_1");
        sp.remove("project_send_initial_pin_1");
        sp.remove("project_allow_fake_geolocation_1");
        sp.remove("project_photo_salt_1");
        sp.remove("project_venue_salt_1");
        sp.remove("project_menu_titles_1");
        sp.remove("project_menu_actions_1");
        sp.remove("project_pin_sent_1");
        sp.apply();
    }

    /**
     * Same parsing as the allowed_chats step in decode: "" gives an empty array, "12, 34" gives
     * [12, 34].
     */
    private static long[] decodeAllowedChats(String allowedChats) {
        long[] allowedIds;
        if (allowedChats.isEmpty()) {
            allowedIds = new long[0];
        } else {
            String[] parts = allowedChats.split(",");
            allowedIds = new long[parts.length];

            for (int i = 0; i < parts.length; i++) {
                allowedIds[i] = Long.parseLong(parts[i].trim());
            }
        }
        return allowedIds;
    }

    /**
     * The separator goes between items only, e.g. [12, 34] becomes "12,34" and [] becomes "".
     */
    private static String encodeAllowedChats(long[] allowedIds) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, length = allowedIds.length; i < length; i++) {
            builder.append(allowedIds[i]);
            if (i < (length - 1)) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public static Single<ProjectSettings> getProjectSettings(Context context, String pin) {
        // The pin is inserted into the path as given, e.g. pin 1234 gives <host>/check_pin/1234/.
        String url = String.format("%s/check_pin/%s/", BuildVars.CHAMPION_HOST, pin);
        return Single.create(emitter -> {
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    result -> {
                        // Skips emitting once the subscriber has disposed; in RxJava 2 an error
                        // delivered after disposal would otherwise go to the global error handler.
                        if (emitter.isDisposed()) return;
                        try {
                            emitter.onSuccess(decode(pin, result));
                        } catch (Exception e) {
                            emitter.onError(e);
                        }
                    },
                    error -> {
                        if (emitter.isDisposed()) return;
                        emitter.onError(error);
                    }
            );
            // 30000 ms timeout, 0 retries and multiplier 1 mean a single attempt that fails after
            // 30 seconds without a response.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    1f
            ));
            // Disables Volley's response cache so every pin check reaches the server.
            request.setShouldCache(false);
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }

    // Joins the items with "&&"; asList splits them back.
    private static String asString(List<String> list) {
        // An empty list is stored as "", which asList reads back as an empty list; a list holding
        // only "" also saves as "" and comes back empty.
        if (list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0, size = list.size(); i < size; i++) {
            String item = list.get(i);
            builder.append(item);
            if (i < (size - 1)) {
                builder.append("&&");
            }
        }
        return builder.toString();
    }

    private static List<String> asList(String string) {
        if (string.isEmpty()) {
            return new ArrayList<>();
        }
        // The separator has no regex metacharacters, so split matches it literally; String.split
        // drops trailing empty strings, so "A&&" comes back as ["A"].
        String[] split = string.split("&&");
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view, which would
        // reject later add or remove calls.
        return new ArrayList<>(Arrays.asList(split));
    }

    public void applyTheme() {
        // Color.parseColor accepts six or eight hex digits after '#' and throws
        // IllegalArgumentException otherwise, e.g. "1E88E5" works but "" or "blue" does not.
        int actionBar = Color.parseColor("#" + getColor());
        // Blends 15% toward black, which scales each RGB channel to about 85%, e.g. a channel of
        // 200 becomes 170, giving a darker pressed state.
        int selector = ColorUtils.blendARGB(actionBar, Color.BLACK, .15f);
        Theme.setColor(Theme.key_avatar_backgroundActionBarBlue, actionBar, false);
        Theme.setColor(Theme.key_actionBarDefault, actionBar, false);
        Theme.setColor(Theme.key_actionBarDefaultSelector, selector, false);
        // The three colours are set before the theme is built from this instance, so the new theme
        // and the notification posted next carry them.
        Theme.ThemeInfo theme = Theme.createNewTheme(this);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needSetDayNightTheme, theme, false);
    }
}
