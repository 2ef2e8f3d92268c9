// Stand-in for the host messenger app's Application class: only the members this plug-in calls.
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import com.quavivia.unilever.ObjectBox;
import com.rollbar.android.Rollbar;

import org.telegram.ui.ActionBar.Theme;

public class ApplicationLoader extends Application {

    public static final String TAG = "ApplicationLoader";

    // Rollbar reports go to a loopback port nobody listens on, so nothing leaves the machine.
    private static final String ROLLBAR_ENDPOINT = "http://127.0.0.1:9/api/1/item/";

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // A new process of the host keeps no per-account state, observers or theme colours of an
        // earlier one.
        MessagesController.instances.clear();
        NotificationCenter.instances.clear();
        NotificationCenter.globalInstance = null;
        Theme.resetColors();

        // The access token is a setting; the default sender is replaced by one built for the
        // loopback endpoint.
        String token = System.getProperty("rollbar.token", "00000000000000000000000000000000");
        Rollbar.init(this, token, BuildVars.IN_DEBUG ? "development" : "production", true, false,
                builder -> builder.endpoint(ROLLBAR_ENDPOINT).sender(null).build());

        ObjectBox.init(this);
    }
}
