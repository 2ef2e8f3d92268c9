/*
 * Runs the project-settings flow under Robolectric: a pin is fetched through
 * ProjectSettings.getProjectSettings, checked against PinServer's request log, saved to the global
 * main settings, restored, and queried with isAllowedDialog. Each test first starts and resets the
 * servers from Stubs. tearDown clears the pin system property and starts the servers again,
 * because one test stops PinServer to act as a restart.
 */
package com.quavivia;

import static com.quavivia.stubs.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.quavivia.stubs.PinServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class ProjectSettingsTest {

    // Pin 1234 of pin.json: its bot, colour 1E88E5 and allowed chats "1002, -1003".
    private static final long BOT = 777000001L;
    /**
     * Opaque ARGB form of that colour with alpha ff; barColor must return exactly this int.
     */
    private static final int COLOR = 0xff1e88e5;

    @Before
    public void setUp() {
        Stubs.startAll();
        // Resetting after starting lets each test count requests from zero, which pinChecks and
        // the request assertions rely on.
        Stubs.resetAll();
    }

    @After
    public void tearDown() {
        System.clearProperty("pin");
        // The pin server stopped for a restart runs again for the next tests.
        Stubs.startAll();
    }

    private static int barColor(LaunchActivity activity) {
        // Assumes the top fragment's action bar background is a ColorDrawable; any other drawable
        // type throws ClassCastException.
        return ((ColorDrawable) activity.getLastFragment().getActionBar().getBackground()).getColor();
    }

    private static long pinChecks() {
        // Counts only the pin-check paths, so other requests to PinServer do not change the single
        // check expected after a restart.
        return PinServer.requests().stream().filter(path -> path.startsWith("/check_pin/")).count();
    }

    private static TestObserver<ProjectSettings> fetch(String pin) {
        TestObserver<ProjectSettings> observer =
                ProjectSettings.getProjectSettings(RuntimeEnvironment.getApplication(), pin).test();
        // Waits up to 15000 ms for an emitted value or an error and returns the observer either
        // way, so each caller asserts which of the two it got.
        idleUntil(() -> observer.valueCount() + observer.errorCount() > 0, 15000);
        return observer;
    }

    private static ProjectSettings fetched(String pin) {
        TestObserver<ProjectSettings> observer = fetch(pin);
        observer.assertNoErrors();
        // assertNoErrors fails first when the fetch errored; otherwise the first emitted value is
        // the fetched settings.
        return observer.values().get(0);
    }

    @Test
    public void pinFetchedSavedAndRestoredAfterRestartColoursActionBar() {
        System.setProperty("pin", "1234");
        LaunchActivity activity = Start.launch();
        // The bar takes the colour only after the fetch completes, so the test polls instead of
        // asserting straight after launch.
        idleUntil(() -> barColor(activity) == COLOR, 15000);
        assertTrue(PinServer.requests().contains("/check_pin/1234/"));
        assertEquals("1234", MessagesController.getGlobalMainSettings().getString("project_pin_1", ""));

        // A restart: the new process has the default colours, and the pin server is out of reach.
        Theme.resetColors();
        PinServer.stop();
        LaunchActivity restarted = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The colour returns while PinServer is stopped, so it came from the saved settings; the
        // pin-check count still at 1 shows that no second fetch was made.
        assertEquals(COLOR, barColor(restarted));
        assertEquals(1, pinChecks());
    }

    @Test
    public void unknownPinIsAnErrorAndNothingIsSaved() {
        TestObserver<ProjectSettings> observer = fetch("0000");
        observer.assertNoValues();
        assertEquals(1, observer.errorCount());
        // restore gives null when the failed fetch saved nothing.
        assertNull(ProjectSettings.restore());
    }

    @Test
    public void allowedDialogsAreTheBotsOwnAndTheListedChats() {
        ProjectSettings settings = fetched("1234");
        settings.save();
        ProjectSettings restored = ProjectSettings.restore();
        // The same checks run on the fetched object and on the one read back, so save and restore
        // must keep both the bot and the chat list.
        for (ProjectSettings project : new ProjectSettings[]{settings, restored}) {
            assertTrue(project.isAllowedDialog(BOT));
            assertTrue(project.isAllowedDialog(1002));
            assertTrue(project.isAllowedDialog(-1003));
            assertFalse(project.isAllowedDialog(42));
            assertFalse(project.isAllowedDialog(777000002L));
        }
        // Pin 5678 lists no chats: only its bot's own dialog is allowed.
        ProjectSettings demo = fetched("5678");
        assertTrue(demo.isAllowedDialog(777000002L));
        assertFalse(demo.isAllowedDialog(1002));
        assertFalse(demo.isAllowedDialog(BOT));
    }

    @Test
    public void clearForgetsAll() {
        fetched("1234").save();
        ProjectSettings.clear();
        assertNull(ProjectSettings.restore());
        for (String key : MessagesController.getGlobalMainSettings().getAll().keySet()) {
            // The key is the failure message, naming any project_ setting that clear left behind.
            assertFalse(key, key.startsWith("project_"));
        }
    }
}
