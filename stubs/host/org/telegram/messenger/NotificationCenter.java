// Stand-in for the host messenger app's NotificationCenter: only the members this plug-in calls.
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    public static final int httpFileDidLoad = 1;
    public static final int httpFileDidFailedLoad = 2;
    public static final int needReloadTickets = 3;
    public static final int storeAdded = 4;
    public static final int needSetDayNightTheme = 5;

    // Account number given to observers of the global instance.
    private static final int GLOBAL_ACCOUNT = -1;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    static final HashMap<Integer, NotificationCenter> instances = new HashMap<>();
    static NotificationCenter globalInstance;

    private final int currentAccount;
    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public static synchronized NotificationCenter getInstance(int account) {
        NotificationCenter center = instances.get(account);
        if (center == null) {
            center = new NotificationCenter(account);
            instances.put(account, center);
        }
        return center;
    }

    public static synchronized NotificationCenter getGlobalInstance() {
        if (globalInstance == null) {
            globalInstance = new NotificationCenter(GLOBAL_ACCOUNT);
        }
        return globalInstance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    /**
     * Delivers the notification to its observers on the main thread: at once when called on it,
     * otherwise posted to it.
     */
    public void postNotificationName(int id, Object... args) {
        // Calls from another thread are posted to the main looper here, whereas the host app's
        // class, in its debug builds, throws when a notification is posted from any thread but the
        // main one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> deliver(id, args));
        }
    }

    private void deliver(int id, Object... args) {
        // A copy, so observers may add or remove themselves while being notified.
        ArrayList<NotificationCenterDelegate> list;
        synchronized (this) {
            ArrayList<NotificationCenterDelegate> current = observers.get(id);
            if (current == null || current.isEmpty()) {
                return;
            }
            list = new ArrayList<>(current);
        }
        for (NotificationCenterDelegate observer : list) {
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}
