/*
 * Shows a screen whose two buttons open the client search and ticket list screens, each given the
 * session key, the encoded static data and the placemarks JSON. createView builds the layout with
 * the buttons hidden and calls loadStatic. loadStatic either reuses cached values from the
 * account's main settings while they are recent, or downloads static data and then zones, caches
 * both with a timestamp and reveals the buttons. Every resume runs checkVersion, which after a
 * short delay checks the app version at most once per interval and keeps any update dialog it
 * builds. The info menu item shows the cache time and can force a reload, and onFragmentDestroy
 * disposes all subscriptions.
 */
package com.quavivia.unilever.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.google.gson.Gson;
import com.rollbar.android.Rollbar;
import com.quavivia.AppVersion;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.exception.AutomaticaException;
import com.quavivia.unilever.util.DateTime;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.ViewUtils;
import com.quavivia.unilever.view.ErrorTextView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;

public class ClientsActivity extends BaseFragment {

    public static final String TAG = "ClientsActivity";

    /**
     * Holds only the info dialog subscriptions; the two task subscriptions below are kept in their
     * own fields so that a new request can cancel the previous one before replacing it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Disposable loadStaticDisposable;
    private Disposable appVersionDisposable;

    private ErrorTextView errorTextView;
    private LinearLayout buttonsContainer;

    /**
     * The session key is passed unchanged to repository calls and to both child screens.
     */
    private String sessionKey;
    /**
     * staticData and placemarks are assigned by loadStatic, from cache or network, before
     * buttonsContainer is made visible, and the button handlers read them.
     */
    private Static staticData;
    private String placemarks;
    /**
     * Once built, the dialog is kept for the fragment's life, so later resumes show it again
     * without a new check.
     */
    private Dialog updateDialog;

    public ClientsActivity(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public void onFragmentDestroy() {
        // Each task subscription is disposed only if it is still active, then the composite is
        // disposed, all before the base class teardown.
        if (loadStaticDisposable != null && !loadStaticDisposable.isDisposed()) {
            loadStaticDisposable.dispose();
        }
        if (appVersionDisposable != null && !appVersionDisposable.isDisposed()) {
            appVersionDisposable.dispose();
        }
        compositeDisposable.dispose();
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so coming back to this screen shows a pending update
        // dialog again.
        checkVersion();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString("AutomaticaClients", R.string.AutomaticaClients));

        actionBar.setBackgroundColor(Theme.getColor(Theme.key_avatar_backgroundActionBarBlue));
        actionBar.setItemsBackgroundColor(Theme.getColor(Theme.key_avatar_actionBarSelectorBlue), false);
        actionBar.setItemsColor(Theme.getColor(Theme.key_avatar_actionBarIconBlue), false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back button reports id -1; other ids are ignored here because the info item
                // has its own click listener.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        ActionBarMenu actionBarMenu = actionBar.createMenu();
        ActionBarMenuItem menuItem = actionBarMenu.addItem(0, R.drawable.profile_info);
        menuItem.setOnClickListener(view -> showInfoDialog());

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);

        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);

        buttonsContainer = new LinearLayout(context);
        // Hidden until loadStatic has filled staticData and placemarks, since both click handlers
        // call staticData.encode().
        buttonsContainer.setVisibility(View.INVISIBLE);
        buttonsContainer.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(buttonsContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 16, 0, 16, 0));

        Button btnSearchClient = new Button(context);
        btnSearchClient.setText(R.string.SearchClientTitle);
        ViewUtils.applyAutomaticaButtonStyle(btnSearchClient);
        btnSearchClient.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putString("session_key", sessionKey);
            // The child screen receives static data as the Static.encode string, the same form
            // that loadStatic stores in preferences.
            args.putString("static_data", staticData.encode());
            args.putString("placemarks", placemarks);

            presentFragment(new SearchClientActivity(args));
        });
        buttonsContainer.addView(btnSearchClient, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        Button btnMyTickets = new Button(context);
        btnMyTickets.setText(R.string.MyTickets);
        ViewUtils.applyAutomaticaButtonStyle(btnMyTickets);
        btnMyTickets.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putString("session_key", sessionKey);
            args.putString("static_data", staticData.encode());
            args.putString("placemarks", placemarks);
            presentFragment(new TicketsActivity(args));
        });
        buttonsContainer.addView(btnMyTickets, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 0, 16, 0, 0));

        errorTextView = new ErrorTextView(context);
        errorTextView.setVisibility(View.GONE);
        frameLayout.addView(errorTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 0, 16, 0));

        // Loading without force lets a recent cache skip the network request.
        loadStatic(false);

        return fragmentView;
    }

    /**
     * Loads static data and placemarks; force skips the freshness check and always goes to the
     * network, while a missing activity makes the call a no-op.
     */
    private void loadStatic(boolean force) {
        final Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }

        if (!force) {
            SharedPreferences preferences = MessagesController.getMainSettings(currentAccount);
            long lastSessionDatetime = preferences.getLong("automatica_static_data_datetime", 0);
            long currentDatetime = Calendar.getInstance().getTimeInMillis();
            // Age in seconds since the stored timestamp; a missing timestamp defaults to 0, so the
            // age is the whole epoch time and a first run always sends the request.
            long duration = (currentDatetime - lastSessionDatetime) / 1000;
            // The limit is 60 seconds in debug builds and 43200 seconds (12 hours) otherwise; for
            // example, data saved 5 hours ago gives 18000 ≤ 43200, so the cache is used.
            if (duration <= (BuildVars.IN_DEBUG ? 60 : 43200)) {
                Log.d(TAG, String.format("Static data is actual: %d seconds. Skip request.", duration));
                String staticDataString = preferences.getString("automatica_static_data", "");
                staticData = Static.decode(staticDataString);
                placemarks = preferences.getString("automatica_static_placemarks", "");
                buttonsContainer.setVisibility(View.VISIBLE);
                return;
            }

            Log.d(TAG, String.format("Static data is outdated: %d seconds. Send request.", duration));
        }

        // An earlier load that is still running is cancelled so that its result cannot overwrite
        // this one.
        if (loadStaticDisposable != null && !loadStaticDisposable.isDisposed()) {
            loadStaticDisposable.dispose();
            loadStaticDisposable = null;
        }

        Dialogs.showProgressAlert(this);

        // getStatic runs first, and its settings.zonesUrl feeds getZones; zip pairs the static
        // object with the zones serialized to JSON by Gson, so a single Pair carries both. The
        // work runs on the io scheduler and the result is delivered on the main thread.
        loadStaticDisposable = AutomaticaRepository.getStatic(activity, sessionKey)
                .flatMap((staticData) ->
                        Single.zip(
                                Single.just(staticData),
                                AutomaticaRepository.getZones(getParentActivity(), staticData.settings.zonesUrl)
                                        .doOnSuccess(list -> Log.d(TAG, String.format("Placemarks total: %d", list.size())))
                                        .map(placemarks -> new Gson().toJson(placemarks)),
                                Pair::create
                        )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    Log.d(TAG, "Static data successfully downloaded.");

                    dismissCurrentDialig();

                    // The fields are set before the cache is written; the timestamp saved with
                    // them is what marks the cache fresh for the next non-forced load.
                    this.staticData = data.first;
                    this.placemarks = data.second;

                    SharedPreferences.Editor editor = MessagesController.getMainSettings(currentAccount).edit();
                    editor.putString("automatica_static_data", this.staticData.encode());
                    editor.putString("automatica_static_placemarks", this.placemarks);
                    editor.putLong("automatica_static_data_datetime", Calendar.getInstance().getTimeInMillis());
                    editor.apply();

                    errorTextView.setVisibility(View.GONE);
                    buttonsContainer.setVisibility(View.VISIBLE);
                }, e -> {
                    dismissCurrentDialig();

                    Log.e(TAG, "An error occurred while loading static data:", e);
                    Log.e(TAG, e.toString());

                    errorTextView.setVisibility(View.VISIBLE);

                    // The toast text starts as the unknown error and changes to ConnectionProblems
                    // only for NetworkError. AutomaticaException adds the server message to the
                    // error view, and any other error is reported to Rollbar.
                    int errorMessage = R.string.AutomaticaUnknownError;
                    if (e instanceof AutomaticaException) {
                        String text = String.format(Locale.getDefault(), "%s\n\n%s",
                                LocaleController.getString("AutomaticaUnknownError", R.string.AutomaticaUnknownError),
                                e.getMessage()
                        );
                        errorTextView.setText(text);
                    } else if (e instanceof NetworkError) {
                        errorMessage = R.string.ConnectionProblems;
                        errorTextView.setText(R.string.ConnectionProblems);
                    } else {
                        Rollbar.instance().error(e, "Ошибка получения статических данных.");
                    }

                    Toast.makeText(getParentActivity(), errorMessage, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Shows a previously built update dialog again, or starts a delayed version check; a missing
     * activity makes the call a no-op.
     */
    private void checkVersion() {
        if (getParentActivity() == null) {
            return;
        }

        // An already built update dialog is shown again instead of re-checking
        if (updateDialog != null) {
            updateDialog.show();
            return;
        }

        // Any earlier check still pending is cancelled so that only one check is in flight.
        if (appVersionDisposable != null && !appVersionDisposable.isDisposed()) {
            appVersionDisposable.dispose();
            appVersionDisposable = null;
        }

        // The 3 second delay comes before the interval is measured. The interval is 10 seconds in
        // debug builds and 3600 otherwise; for example, a last check 1200 seconds ago gives 1200 ≤
        // 3600, so an empty Observable completes without emitting and no request is made.
        appVersionDisposable = Observable.just(1)
                .delay(3, TimeUnit.SECONDS)
                .flatMap((x) -> {
                    long delay = BuildVars.IN_DEBUG ? 10 : 3600;
                    long duration = (System.currentTimeMillis() - MessagesController.getInstance(UserConfig.selectedAccount).lastAppVersionCheck.longValue()) / 1000L;
                    if (duration > delay) {
                        return AppVersion.checkVersion(getParentActivity(), "unilever").toObservable();
                    }

                    Log.d(TAG, String.format("Skip checking app version, %d seconds", duration));
                    return Observable.empty();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(version -> {
                    Log.d(TAG, String.format("App version: %s", version));

                    // Saving the checked-at time from the result restarts the interval for later
                    // resumes.
                    MessagesController.getInstance(UserConfig.selectedAccount).lastAppVersionCheck.set(version.getCheckedAt());

                    // A mandatory update takes priority over an optional one. With neither,
                    // updateDialog stays null, so a later resume checks again once the interval
                    // has passed.
                    if (version.hasMandatoryUpdate()) {
                        updateDialog = LaunchActivity.buildUpdateDialog(getParentActivity(), true);
                        updateDialog.show();
                    } else if (version.hasOptionalUpdate()) {
                        updateDialog = LaunchActivity.buildUpdateDialog(getParentActivity(), false);
                        updateDialog.show();
                    }
                }, (e) -> Log.e(TAG, "An error occurred while getting app version:", e), () -> Log.d(TAG, "App version check complete."));
    }

    /**
     * Shows when the cached static data was saved, read from the same timestamp key that
     * loadStatic writes, with an action that reloads it.
     */
    private void showInfoDialog() {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }

        String message = LocaleController.formatString("StaticDataDatetime", R.string.StaticDataDatetime, DateTime.readableDatetime(MessagesController.getMainSettings(currentAccount).getLong("automatica_static_data_datetime", 0)));

        Disposable dialogDisposable = Dialogs.showSingleActionAlert(this,
                LocaleController.getString("AutomaticaInfo", R.string.AutomaticaInfo), message,
                LocaleController.getString("AutomaticaUpdate", R.string.AutomaticaUpdate))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                        if (result) {
                            // A confirmed action posts the reload to the UI thread 250 ms later;
                            // force=true bypasses the cache even when it is fresh.
                            AndroidUtilities.runOnUIThread(() -> loadStatic(true), 250);
                        }
                    }, e -> Log.e(TAG, "An error occurred while showing dialog:", e)
                );

        // Adding the subscription to the composite ensures onFragmentDestroy disposes it together
        // with the fragment.
        compositeDisposable.add(dialogDisposable);
    }

}
