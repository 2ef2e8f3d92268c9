/*
 * Fetches the minimum and current version numbers for a project from the server and compares them
 * with the installed versionCode. checkVersion builds the URL and returns an RxJava Single; each
 * subscription puts a Volley GET on the shared RequestsController queue. The response listener
 * turns a valid reply into an immutable AppVersion stamped with the check time. Wrong answers,
 * parse or lookup failures and network errors all end the Single with an error. Callers then read
 * hasMandatoryUpdate and hasOptionalUpdate.
 */
package com.quavivia;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.reactivex.Single;

import java.util.Locale;

import org.telegram.messenger.BuildVars;

/**
 * Result of comparing the installed app version with the versions the pin server publishes for a
 * project. The server answers {"result":"ok","min_version":<int>,"current_version":<int>}.
 */
public class AppVersion {

    public static final String TAG = "AppVersion";

    /**
     * Wall-clock milliseconds taken when the reply was parsed, not when the request was sent.
     */
    private final long checkedAt;
    private final int installedVersion;
    private final int minVersion;
    private final int currentVersion;

    private AppVersion(long checkedAt, int installedVersion, int minVersion, int currentVersion) {
        this.checkedAt = checkedAt;
        this.installedVersion = installedVersion;
        this.minVersion = minVersion;
        this.currentVersion = currentVersion;
    }

    public long getCheckedAt() {
        return checkedAt;
    }

    /**
     * The installed version is older than the oldest one still allowed.
     */
    public boolean hasMandatoryUpdate() {
        // The comparison is strict: installed 41 with min 42 gives true, but installed 42 with min
        // 42 gives false.
        return installedVersion < minVersion;
    }

    /**
     * The installed version is older than the latest one.
     */
    public boolean hasOptionalUpdate() {
        // The result is independent of the mandatory check; for example installed 42, min 40,
        // current 45 gives an optional update only.
        return installedVersion < currentVersion;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "AppVersion{installed=%d, min=%d, current=%d, checkedAt=%d}",
                installedVersion, minVersion, currentVersion, checkedAt);
    }

    @SuppressWarnings("deprecation")
    private static int getInstalledVersion(Context context) throws Exception {
        // getPackageInfo declares a checked NameNotFoundException, so a failed lookup lands in the
        // response listener's catch and becomes an error of the Single.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static Single<AppVersion> checkVersion(Context context, String project) {
        String url = String.format("%s/app_version/%s/", BuildVars.CHAMPION_HOST, project);
        // Nothing is sent until subscription, and every new subscriber queues a request of its
        // own.
        return Single.create(emitter -> {
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    result -> {
                        // Once the subscriber has disposed, the reply is dropped, so a late error
                        // is not routed to RxJava's global error handler.
                        if (emitter.isDisposed()) return;
                        try {
                            // Any answer other than "ok", or one without the versions, is an error.
                            if (!"ok".equals(result.optString("result"))) {
                                throw new IllegalStateException(String.format("Wrong app version answer: %s", result));
                            }
                            // getInt throws JSONException when a version is missing or not a
                            // number; the catch below turns that into an error of the Single.
                            AppVersion version = new AppVersion(System.currentTimeMillis(),
                                    getInstalledVersion(context),
                                    result.getInt("min_version"),
                                    result.getInt("current_version"));
                            Log.d(TAG, String.format("Checked: %s", version));
                            emitter.onSuccess(version);
                        } catch (Exception e) {
                            // Reached for the wrong-answer exception as well as for parse and
                            // package lookup failures.
                            emitter.onError(e);
                        }
                    },
                    error -> {
                        if (emitter.isDisposed()) return;
                        // A Volley error, such as a timeout or a lost connection, passed on
                        // unchanged.
                        emitter.onError(error);
                    }
            );
            // Sent once, with a 30 second timeout and no cache.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
            request.setShouldCache(false);
            // Volley runs the request on its own threads and delivers both listeners on the main
            // thread.
            RequestsController.getInstance(context).addToRequestQueue(request);
        });
    }
}
