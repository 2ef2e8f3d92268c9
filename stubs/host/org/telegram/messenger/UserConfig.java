// Stand-in for the host messenger app's UserConfig: only the members this plug-in calls.
package org.telegram.messenger;

import java.util.HashMap;

public class UserConfig {

    public static int selectedAccount;

    private static final HashMap<Integer, UserConfig> instances = new HashMap<>();

    public static synchronized UserConfig getInstance(int account) {
        UserConfig config = instances.get(account);
        if (config == null) {
            config = new UserConfig();
            instances.put(account, config);
        }
        return config;
    }

    /**
     * The signed-in user's id, a setting: System property "client.user.id".
     */
    public int getClientUserId() {
        return Integer.getInteger("client.user.id", 1001);
    }
}
