/*
 * Robolectric tests of the tickets list and of a single ticket's screen. Tests reach the list with
 * openTickets, open a row with openRow, act with press, and then check the screen, dialogs and
 * toasts, and what the partner stub holds. saveDraft goes through client search and the create
 * form to keep a local draft, then backs out to the clients screen, so the list shows that draft
 * above the stub's server tickets. Some tests edit the stub's ticket list directly, clearing it,
 * removing an entry or replacing a photo url, to reach empty and failure paths. The activity field
 * is set by saveDraft or, when still null, by openTickets.
 */
package com.quavivia.unilever.activity;

import static com.quavivia.stubs.Start.containing;
import static com.quavivia.stubs.Start.clickable;
import static com.quavivia.stubs.Start.findText;
import static com.quavivia.stubs.Start.idleUntil;
import static com.quavivia.stubs.Start.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavivia.automatica.R;
import com.quavivia.stubs.PartnerServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.view.ErrorTextView;
import com.quavivia.unilever.view.TimeRangeView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.PhotoViewer;

@RunWith(RobolectricTestRunner.class)
public class TicketsActivityTest {

    /**
     * Set by saveDraft or openTickets and read by top(); openTickets reuses it so a saved draft
     * stays in the same app state.
     */
    private LaunchActivity activity;

    @Before
    public void setUp() {
        Stubs.startAll();
        Stubs.resetAll();
    }

    @Test
    public void listShowsSavedDraftAndServerTicketsAndTheDraftReopensForEditing() {
        saveDraft();
        openTickets("ООО Василёк");
        List<String> shown = texts(top().getFragmentView());
        // The draft row comes first with four texts and no time. The server ticket's row follows
        // with five, ending in its time.
        assertEquals(List.of("ООО Василёк", "ИНН: 7702000001", "client_create", "draft"), shown.subList(0, 4));
        assertEquals(List.of("ООО Ромашка", "ИНН: 7701000001", "client_update", "moderation", "2024-05-22 10:00"), shown.subList(4, 9));
        assertFalse(shown.contains(activity.getString(R.string.ListNoElements)));

        // The action bar item opens a dialog explaining the ticket types.
        ClientsActivityTest.find(top().getActionBar(), ActionBarMenuItem.class).performClick();
        assertTrue(dialogShows(activity.getString(R.string.AutomaticaTypesInfo)));
        ShadowDialog.getLatestDialog().dismiss();

        openRow("ООО Василёк");
        press("Редактировать");
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
        // Editing the draft reopens the create form with the name it was saved with.
        assertEquals("Черновик Василёк", field("Наименование для 1С").getText().toString());
    }

    @Test
    public void serverTicketShowsItsDiscussionPhotoAndItems() throws Exception {
        openTickets("ООО Одуванчик");
        openRow("ООО Одуванчик");
        // The photos section appears only after the ticket has loaded from the server.
        idleUntil(() -> findText(top().getFragmentView(), "Фотографии") != null, 15000);
        assertTrue(texts(top().getFragmentView()).containsAll(List.of("Обсуждение", "Модератор Ольга",
                "Укажите корректный БИК банка и приложите фото договора.")));

        RecyclerView list = ClientsActivityTest.find(top().getFragmentView(), RecyclerView.class);
        // A RecyclerView binds only the rows in view, so rows are scrolled in before they are
        // searched.
        scrollTo(list, "Фото #1");
        clickable(findText(list, "Фото #1")).performClick();
        idleUntil(() -> PhotoViewer.getInstance().isVisible(), 15000);
        // The file the viewer opened must hold the same bytes the stub serves, so the photo was
        // downloaded and written unchanged.
        assertArrayEquals(PartnerServer.photo("/photos/seed-1.jpg"),
                Files.readAllBytes(Paths.get(PhotoViewer.getInstance().getCurrentPath())));
        ShadowDialog.getLatestDialog().dismiss();

        scrollTo(list, "БИК");
        assertTrue(texts(list).containsAll(List.of("Клиент", "Одуванчик", "04452522", "Розничная торговля")));
        scrollTo(list, "Одуванчик на Покровке");
        assertTrue(texts(list).containsAll(List.of("Торговая точка", "Зона обслуживания", "Москва Центр")));
    }

    @Test
    public void needFixStoreTicketIsFixedAndSent() {
        openTickets("store_update");
        openRow("store_update");
        press("Редактировать");
        idleUntil(() -> top() instanceof EditStoreActivity, 5000);
        // Climbs from the label text to its enclosing TimeRangeView to reach both time fields.
        View range = containing(top().getFragmentView(), "Часы приёмки товара");
        while (!(range instanceof TimeRangeView)) {
            range = (View) range.getParent();
        }
        // Hours 7 and 10 become "07:00-10:00" under property 215.
        time(((TimeRangeView) range).getTimeBeginEditText(), 7);
        time(((TimeRangeView) range).getTimeEndEditText(), 10);
        press("Отправить");
        idleUntil(() -> top() instanceof TicketsActivity && rowStatus("store_update").equals("moderation"), 15000);

        // The fix is posted to the existing ticket, not as a new one. The stub still holds three
        // tickets, and the second one now awaits moderation with an update action for the store
        // item.
        assertEquals(3, PartnerServer.tickets().size());
        JsonObject kept = PartnerServer.tickets().get(1);
        assertEquals("moderation", kept.get("status").getAsString());
        JsonObject store = kept.getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("update", store.get("action").getAsString());
        assertEquals("S-0012", value(store, 202));
        assertEquals("07:00-10:00", value(store, 215));
        // One GET when opened, one POST of the fix.
        assertEquals(2, PartnerServer.requests("/ticket/502"));
    }

    @Test
    public void needFixTicketIsCancelledAfterConfirmation() {
        openTickets("ООО Одуванчик");
        openRow("ООО Одуванчик");
        press("Удалить");
        assertTrue(dialogShows(activity.getString(R.string.TicketRemoveConfirmation)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> true, 500);
        assertTrue(top() instanceof TicketActivity);
        assertEquals("need_fix", PartnerServer.tickets().get(0).get("status").getAsString());

        press("Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> top() instanceof TicketsActivity && rowStatus("client_create, store_create").equals("canceled"), 15000);
        assertEquals("canceled", PartnerServer.tickets().get(0).get("status").getAsString());
        assertEquals(1, PartnerServer.requests("/ticket/501/cancel"));
    }

    @Test
    public void draftIsRemovedAfterConfirmationAndTheEmptyListSaysSo() {
        // With no server tickets, the saved draft is the only row.
        PartnerServer.tickets().clear();
        saveDraft();
        openTickets("ООО Василёк");
        String empty = activity.getString(R.string.ListNoElements);
        // A draft alone, with no server tickets, is not an empty list.
        assertNull(findText(top().getFragmentView(), empty));

        openRow("ООО Василёк");
        press("Удалить");
        assertTrue(dialogShows(activity.getString(R.string.DraftRemoveConfirmation)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> top() instanceof TicketsActivity && findText(top().getFragmentView(), empty) != null, 15000);
        assertNull(findText(top().getFragmentView(), "ООО Василёк"));
        // The draft is gone from the repository as well as from the list.
        assertTrue(AutomaticaRepository.getDrafts().blockingGet().isEmpty());
    }

    @Test
    public void failedLoadsShowTheirErrors() {
        openTickets("ООО Одуванчик");
        // The ticket is gone from the server by the time its row is opened.
        PartnerServer.tickets().removeIf(t -> t.get("id").getAsLong() == 503);
        // Opening the removed ticket ends in the unknown-error toast, and no item sections are
        // shown.
        openRow("client_update");
        idleUntil(() -> activity.getString(R.string.AutomaticaUnknownError).equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertNull(findText(top().getFragmentView(), "Клиент"));
        // Back to the list for the next row.
        activity.onBackPressed();

        // The photo's file is missing on the server.
        PartnerServer.tickets().get(0).getAsJsonArray("photos").get(0).getAsJsonObject()
                .addProperty("url", PartnerServer.BASE + "/photos/none.jpg");
        openRow("ООО Одуванчик");
        RecyclerView list = ClientsActivityTest.find(top().getFragmentView(), RecyclerView.class);
        idleUntil(() -> findText(list, "Фотографии") != null, 15000);
        scrollTo(list, "Фото #1");
        clickable(findText(list, "Фото #1")).performClick();
        // A missing photo file ends in the photo-load toast instead of the viewer.
        idleUntil(() -> activity.getString(R.string.PhotoLoadFailed).equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void failedListLoadIsShownUntilAReloadSucceeds() {
        activity = Start.launch();
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> findText(root, activity.getString(R.string.MyTickets)) != null, 15000);
        // The stub is stopped after the clients screen has loaded, so only the list's own load
        // fails.
        PartnerServer.stop();
        findText(root, activity.getString(R.string.MyTickets)).performClick();
        idleUntil(() -> activity.getString(R.string.ConnectionProblems).equals(ShadowToast.getTextOfLatestToast()), 15000);
        ErrorTextView error = ClientsActivityTest.find(top().getFragmentView(), ErrorTextView.class);
        assertEquals(View.VISIBLE, error.getVisibility());

        PartnerServer.start();
        // Posting needReloadTickets on account 0's NotificationCenter makes the list load again,
        // and it hides the error on success.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.needReloadTickets);
        idleUntil(() -> findText(top().getFragmentView(), "ООО Одуванчик") != null, 15000);
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Search → card → create form for the Kontur client 7702000001, saved as a draft; back on the clients screen. */
    private void saveDraft() {
        activity = Start.launch();
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> findText(root, activity.getString(R.string.SearchClientTitle)) != null, 15000);
        findText(root, activity.getString(R.string.SearchClientTitle)).performClick();
        idleUntil(() -> top() instanceof SearchClientActivity, 5000);
        EditText search = ClientsActivityTest.find(top().getActionBar(), ActionBarMenuItem.class).getSearchField();
        search.setText("7702000001");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> containing(top().getFragmentView(), "7702000001") != null, 15000);
        // The search results are matched by the INN text, and the create button is pressed only
        // once the card shows it enabled.
        clickable(containing(top().getFragmentView(), "7702000001")).performClick();
        String create = activity.getString(R.string.AutomaticaCreate);
        idleUntil(() -> top() instanceof ClientActivity && findText(top().getFragmentView(), create) != null
                && findText(top().getFragmentView(), create).isEnabled(), 15000);
        press(create);
        idleUntil(() -> top() instanceof CreateClientActivity, 15000);
        field("Наименование для 1С").setText("Черновик Василёк");
        press("Сохранить");
        idleUntil(() -> dialogShows("Черновик сохранён"), 5000);
        ShadowDialog.getLatestDialog().dismiss();
        // Back presses pop screens until the clients screen is on top again.
        while (!(top() instanceof ClientsActivity)) {
            activity.onBackPressed();
        }
    }

    /** "Мои заявки" on the clients screen; waits for a row showing the text. */
    private void openTickets(String text) {
        // Launches only when no earlier helper has, so a draft saved in the same app run stays
        // visible.
        if (activity == null) {
            activity = Start.launch();
        }
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> findText(root, activity.getString(R.string.MyTickets)) != null, 15000);
        findText(root, activity.getString(R.string.MyTickets)).performClick();
        // The wait ends on a row with the text, not just on the list screen, since rows arrive
        // after the list opens.
        idleUntil(() -> top() instanceof TicketsActivity && findText(top().getFragmentView(), text) != null, 15000);
    }

    private void openRow(String text) {
        clickable(findText(top().getFragmentView(), text)).performClick();
        idleUntil(() -> top() instanceof TicketActivity, 5000);
    }

    /** The status shown in the row whose types are the given ones. */
    private String rowStatus(String types) {
        List<String> shown = texts(top().getFragmentView());
        // The status is the text shown right after the types text; for example "store_update"
        // followed by "moderation". Returns "" when the row is not shown yet, so waits keep
        // polling.
        int at = shown.indexOf(types);
        return at < 0 ? "" : shown.get(at + 1);
    }

    private BaseFragment top() {
        return activity.getLastFragment();
    }

    private void press(String text) {
        idleUntil(() -> findText(top().getFragmentView(), text) != null, 15000);
        clickable(findText(top().getFragmentView(), text)).performClick();
    }

    /** Scrolls the list row by row until the text shows. */
    private static void scrollTo(RecyclerView list, String text) {
        // Scrolls to position 0, 1, 2 and so on, idling 100 ms each time, until a bound row shows
        // the text.
        for (int i = 0; findText(list, text) == null; i++) {
            list.scrollToPosition(i);
            idleUntil(() -> true, 100);
        }
    }

    private EditText field(String title) {
        View view = containing(top().getFragmentView(), title);
        // Climbs from the title until an ancestor contains an EditText, then returns the first one
        // found inside it.
        while (ClientsActivityTest.find(view, EditText.class) == null) {
            view = (View) view.getParent();
        }
        return ClientsActivityTest.find(view, EditText.class);
    }

    private static void time(View field, int hour) {
        // A single UP event at time 0 on the inner EditText opens the time picker.
        ClientsActivityTest.find(field, EditText.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String value(JsonObject item, int property) {
        // The value of the first property with that id, or null when the item has none.
        for (JsonElement v : item.getAsJsonArray("properties")) {
            if (v.getAsJsonObject().get("id").getAsInt() == property) {
                return v.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    private static boolean dialogShows(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // contentEquals compares against the dialog's CharSequence message, so a styled message
        // still matches its plain text.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage());
    }
}
