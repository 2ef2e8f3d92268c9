// Stand-in for the host messenger app's LocationController: only the members this plug-in calls.
package org.telegram.messenger;

import android.util.SparseArray;

public class LocationController {

    private static final SparseArray<LocationController> instances = new SparseArray<>();

    public static synchronized LocationController getInstance(int account) {
        LocationController controller = instances.get(account);
        if (controller == null) {
            controller = new LocationController();
            instances.put(account, controller);
        }
        return controller;
    }

    /** Live location sharing is not part of this stand-in, so no dialog is ever being shared. */
    public Object getSharingLocationInfo(long dialogId) {
        return null;
    }
}
