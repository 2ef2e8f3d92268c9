/*
 * Robolectric tests of the launch screen against local stub servers: each test launches the app
 * and waits with idleUntil until the UI settles, then checks the shown fragment, toasts and
 * dialogs, and how many requests the partner stub received. The static reference data is loaded
 * once and cached in the main settings, and the tests check both the cached path and a forced
 * reload through the info dialog. Some tests change the environment first: a raw HTTP server
 * answering 502, a system property, or the pin stub's versions. find is a depth-first view search
 * that the other test classes reuse.
 */
package com.quavivia.unilever.activity;

import static com.quavivia.stubs.Start.findText;
import static com.quavivia.stubs.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.quavivia.automatica.R;
import com.quavivia.stubs.PartnerServer;
import com.quavivia.stubs.PinServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;
import com.quavivia.unilever.view.ErrorTextView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

    @Before
    public void setUp() {
        // The stubs are started and then reset before every test, so the request counts asserted
        // below begin from the stubs' reset state.
        Stubs.startAll();
        Stubs.resetAll();
    }

    @After
    public void tearDown() {
        // errorAnswerShowsItsReason sets this property; clearing it after every test keeps it from
        // reaching later launches.
        System.clearProperty("automatica.service");
    }

    private static View showsButtons(LaunchActivity activity) {
        View root = activity.getWindow().getDecorView();
        // The search-client title is taken as the sign that loading finished and the buttons are
        // shown; the decor view is returned for further lookups.
        idleUntil(() -> findText(root, activity.getString(R.string.SearchClientTitle)) != null, 15000);
        return root;
    }

    @Test
    public void startShowsClientsScreen() {
        LaunchActivity activity = Start.launch();
        assertTrue(activity.getLastFragment() instanceof ClientsActivity);
        assertEquals(activity.getString(R.string.AutomaticaClients),
                activity.getLastFragment().getActionBar().getTitle());
    }

    @Test
    public void firstStartLoadsAndCachesThenCacheServesTheNextStart() {
        showsButtons(Start.launch());
        // The first launch asks for /static and zones.kml exactly once each and keeps the static
        // JSON under automatica_static_data.
        assertEquals(1, PartnerServer.requests("/static"));
        assertEquals(1, PartnerServer.requests("zones.kml"));
        assertTrue(MessagesController.getMainSettings(0).getString("automatica_static_data", "").contains("kontur"));

        showsButtons(Start.launch());
        // The second launch leaves the /static count at 1, so the data came from the cached
        // setting.
        assertEquals(1, PartnerServer.requests("/static"));
    }

    /** The info dialog's update button: the static data is asked for again. */
    private static void forceReload(View root) {
        // The count is read before the click so the wait below ends on exactly one new request.
        int requests = PartnerServer.requests("/static");
        find(root, ActionBarMenuItem.class).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Справочники обновлены"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> PartnerServer.requests("/static") == requests + 1, 15000);
    }

    @Test
    public void infoDialogUpdateReloads() {
        LaunchActivity activity = Start.launch();
        forceReload(showsButtons(activity));
        showsButtons(activity);
    }

    @Test
    public void errorWithoutABodyIsShownUntilAForcedReloadSucceeds() throws Exception {
        // A proxy in front of the partner server answers 502 with an empty body.
        PartnerServer.stop();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        proxy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, 0);
            exchange.close();
        });
        proxy.start();
        LaunchActivity activity;
        try {
            activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // A 502 with an empty body ends in the generic unknown-error toast.
            idleUntil(() -> activity.getString(R.string.AutomaticaUnknownError).equals(ShadowToast.getTextOfLatestToast()), 15000);
        } finally {
            // The proxy is stopped before the partner stub starts again. This runs in finally, so
            // a timed-out wait still restores the stub for later tests.
            proxy.stop(0);
            PartnerServer.start();
        }
        View root = activity.getWindow().getDecorView();
        ErrorTextView error = find(root, ErrorTextView.class);
        // The error view stays visible after the failed load; the forced reload below must hide
        // it.
        assertEquals(View.VISIBLE, error.getVisibility());

        forceReload(root);
        showsButtons(activity);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void errorAnswerShowsItsReason() {
        System.setProperty("automatica.service", "nosuch");
        LaunchActivity activity = Start.launch();
        View root = activity.getWindow().getDecorView();
        // The error answer's reason, which names the unknown service, is shown somewhere in the
        // window, and the clients title stays on screen.
        idleUntil(() -> Start.texts(root).stream().anyMatch(t -> t.contains("nosuch")), 15000);
        assertNotNull(findText(root, activity.getString(R.string.AutomaticaClients)));
    }

    @Test
    public void appBelowMinimalVersionGetsMandatoryUpdate() {
        // With these versions on the pin stub, launch must show an update dialog with that title
        // that the user cannot cancel.
        PinServer.setVersions("unilever", 60, 61);
        Start.launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Доступно обновление".contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()), 15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * Pre-order search: the view itself if it matches, else the first match among its children in
     * index order, or null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
