// Stand-in for the host messenger app's MessagesController: only the members this plug-in calls.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MessagesController {

    static final HashMap<Integer, MessagesController> instances = new HashMap<>();

    // Time of the last app version check, in milliseconds.
    public final AtomicLong lastAppVersionCheck = new AtomicLong();

    public static synchronized MessagesController getInstance(int account) {
        MessagesController controller = instances.get(account);
        if (controller == null) {
            controller = new MessagesController();
            instances.put(account, controller);
        }
        return controller;
    }

    public static SharedPreferences getMainSettings(int account) {
        // Account 0 gets its own "mainconfig0" file here, while the host app gives account 0 the
        // global "mainconfig" file.
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }
}
