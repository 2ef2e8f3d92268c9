// Stand-in for the host messenger app's FileLog: only the members this plug-in calls.
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    public static final String TAG = "FileLog";

    public static void e(Throwable e) {
        Log.e(TAG, "Error", e);
    }
}
