/*
 * Drives client search and the client card end to end under Robolectric. The app is launched, the
 * search screen is opened from the clients screen, a query goes into the action bar field, a
 * result row is tapped, and the texts of the resulting ClientActivity are compared with data
 * served by PartnerServer and ExternalServers. Request counters on both servers show which backend
 * each search reached. openSearch must run first, because it sets the activity field that top()
 * and every later helper read. Further tests cover alerts and toasts for refusals, a missing draft
 * store, overlapping searches and a lost connection.
 */
package com.quavivia.unilever.activity;

import static com.quavivia.stubs.Start.findText;
import static com.quavivia.stubs.Start.idleUntil;
import static com.quavivia.stubs.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quavivia.automatica.R;
import com.quavivia.stubs.ExternalServers;
import com.quavivia.stubs.PartnerServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;
import com.quavivia.unilever.ObjectBox;
import com.quavivia.unilever.view.ClientView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
    /**
     * Mark shown under a card value that was replaced from external data; it is absent from a
     * partner-only card and follows each merged value.
     */
    private static final String UPDATED = "Обновлено по данным Контур.Фокус";
    private LaunchActivity activity;

    @Before
    public void setUp() {
        Stubs.startAll();
        Stubs.resetAll();
    }

    /** Starts the app and opens the search screen from the clients screen's button. */
    private void openSearch() {
        // Sets the activity field that every other helper reaches through top().
        activity = Start.launch();
        View root = activity.getWindow().getDecorView();
        String title = activity.getString(R.string.SearchClientTitle);
        // The title text appears only once the clients screen is built, so the click waits for it
        // for up to 15000 ms.
        idleUntil(() -> findText(root, title) != null, 15000);
        findText(root, title).performClick();
        assertTrue(top() instanceof SearchClientActivity);
    }

    /** Types the query into the action bar's search field and presses search. */
    private void search(String query) {
        EditText field = ClientsActivityTest.find(top().getActionBar(), EditText.class);
        // Waits up to 5000 ms for the field to become visible before typing into it.
        idleUntil(() -> field.getVisibility() == View.VISIBLE, 5000);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits for the found row that shows the name and taps it. */
    private ClientView tapRow(String name) {
        View list = top().getFragmentView();
        idleUntil(() -> findText(list, name) != null, 15000);
        View row = findText(list, name);
        // findText returns the TextView itself; climbing through the parents reaches the enclosing
        // ClientView, so the click goes to the whole row. A text with no ClientView above it ends
        // in an exception at the cast.
        while (!(row instanceof ClientView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        return (ClientView) row;
    }

    /** Searches and opens the client's card; returns its texts once the text shows. */
    private List<String> card(String query, String name, String waitFor) {
        openSearch();
        search(query);
        tapRow(name);
        // Both conditions are needed: ClientActivity can be on top before its details load, so
        // waitFor names a text that shows only on the loaded card.
        idleUntil(() -> top() instanceof ClientActivity && texts(top().getFragmentView()).contains(waitFor), 15000);
        return texts(top().getFragmentView());
    }

    private BaseFragment top() {
        return activity.getLastFragment();
    }

    private void tap(String text) {
        findText(top().getFragmentView(), text).performClick();
        idleUntil(() -> true, 0);
    }

    private String alert() {
        // Requires the dialog to be an AlertDialog that is showing; the message is read through
        // Robolectric's shadow so tests can compare it with string resources.
        idleUntil(() -> top().getVisibleDialog() instanceof AlertDialog && top().getVisibleDialog().isShowing(), 5000);
        return shadowOf((AlertDialog) top().getVisibleDialog()).getMessage().toString();
    }

    /** Back; a form that asks to confirm losing its input is confirmed. */
    private void back() {
        BaseFragment form = top();
        activity.onBackPressed();
        // An unchanged top fragment means a confirmation dialog held the back press; its positive
        // button is pressed, and the wait lasts until the form has left.
        if (top() == form) {
            alert();
            ((AlertDialog) form.getVisibleDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> top() != form, 5000);
        }
    }

    @Test
    public void innSearchOpensPartnerCardWithDetailsAndStores() {
        openSearch();
        search("7701000001");
        // The row's texts in order: name, INN line, address and partner status.
        List<String> row = texts(tapRow("ООО Ромашка"));
        assertEquals(List.of("ООО Ромашка", "ИНН: 7701000001", "г. Москва, ул. Тверская, д. 1", "Партнёр"), row);
        idleUntil(() -> top() instanceof ClientActivity && texts(top().getFragmentView()).contains("Ромашка на Тверской"), 15000);
        List<String> card = texts(top().getFragmentView());
        // Each expected text only has to appear somewhere on the card, in any order; the last one
        // ends with a newline because block reasons are shown one per line.
        for (String shown : new String[]{"Низкий риск", "Партнёр", "ООО Ромашка", "К-000101", "MSK-240115-7-1",
                "Смирнов Сергей Петрович", "10000001", "1027701000001", "770101001",
                "Ромашка в Зеленограде", "Приостановлены отгрузки\n"}) {
            assertTrue(shown, card.contains(shown));
        }
        // No value was replaced from outside, so the update mark must be absent.
        assertFalse(card.contains(UPDATED));
        // One search and one client fetch reached PartnerServer and nothing reached
        // ExternalServers, because the partner data was complete.
        assertEquals(1, PartnerServer.requests("/client/search"));
        assertEquals(1, PartnerServer.requests("/client/1"));
        assertTrue(ExternalServers.requests().isEmpty());

        // Each store opens its editing screen; "add store" the store creation; the action button editing.
        View store = (View) findText(top().getFragmentView(), "Ромашка на Тверской").getParent().getParent();
        ClientsActivityTest.find(store, ImageButton.class).performClick();
        assertTrue(top() instanceof EditStoreActivity);
        // back() confirms the form's leave dialog when one appears, so the card is on top again
        // before the next tap.
        back();
        tap(activity.getString(R.string.AddStore));
        assertTrue(top() instanceof CreateStoreActivity);
        back();
        tap(activity.getString(R.string.AutomaticaEdit));
        assertTrue(top() instanceof EditClientActivity);
    }

    @Test
    public void innOnlyAtKonturFallsBackAndCardOffersCreate() {
        List<String> card = card("7702000001", "ООО Василёк", "Васильев Василий Васильевич");
        assertTrue(ExternalServers.requests().contains("GET /api3/req?key=kontur-key&inn=7702000001"));
        for (String shown : new String[]{"Низкий риск", "Не партнёр", "ООО Василёк",
                "101000, г Москва, ул Мясницкая, д 20, стр 1", "20000001", "1027702000001", "770201001"}) {
            assertTrue(shown, card.contains(shown));
        }
        // A card for a non-partner offers creation, which must open CreateClientActivity.
        tap(activity.getString(R.string.AutomaticaCreate));
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
    }

    @Test
    public void nameIsSearchedAsFullNameAndUnknownNameFindsNothing() {
        openSearch();
        search("лютик");
        // The lower-case query still finds the row that shows the full name.
        assertTrue(texts(tapRow("ООО Лютик")).contains("Партнёр"));
        back();
        search("Незабудка");
        String empty = activity.getString(R.string.SearchEmptyResults);
        idleUntil(() -> findText(top().getFragmentView(), empty) != null, 15000);
        // Two searches in total: the first query and the unknown name.
        assertEquals(2, PartnerServer.requests("/client/search"));
        // Kontur is searched by INN only: a name is not sent there.
        assertTrue(ExternalServers.requests().isEmpty());
    }

    @Test
    public void dissolvedClientIsRefused() {
        openSearch();
        search("7704000001");
        tapRow("ООО Закрыто");
        // The refusal alert shows and the search screen stays on top, so no card was opened.
        assertEquals(activity.getString(R.string.AutomaticaDissolvedMessage), alert());
        assertTrue(top() instanceof SearchClientActivity);
    }

    @Test
    public void emptyReportsAreMergedFromKonturAndMarkedUpdated() {
        List<String> card = card("7701000002", "ООО Лютик", "Лютик на Арбате");
        assertTrue(ExternalServers.requests().contains("GET /api3/req?key=kontur-key&inn=7701000002"));
        // Kontur's yellow rating, head, address, OKPO, OGRN, KPP replace the partner's; block data one per line.
        assertTrue(card.contains("Средний риск"));
        // subList starting at indexOf takes the label and the next two texts; a missing label
        // gives index -1, and subList then throws.
        assertEquals(List.of("Адрес", "119002, г Москва, ул Арбат, д 10, оф 5", UPDATED),
                card.subList(card.indexOf("Адрес"), card.indexOf("Адрес") + 3));
        // Four labels, each followed by its value and the update mark, give 12 consecutive texts.
        assertEquals(List.of("Руководитель", "Кузнецова Анна Сергеевна", UPDATED, "ОКПО", "10000002", UPDATED,
                        "ОГРН", "1027701000002", UPDATED, "КПП", "770101002", UPDATED),
                card.subList(card.indexOf("Руководитель"), card.indexOf("Руководитель") + 12));
        assertTrue(card.contains("Превышен кредитный лимит\nПросрочка оплаты 45 дней\n"));
    }

    @Test
    public void soleTraderCardLoadsAddressFromEgrDetails() {
        List<String> card = card("770300000011", "ИП Иванов Иван Иванович", "обл Московская, р-н Красногорский, г Красногорск");
        // For a sole trader, a second request to egrDetails carries both the INN and the OGRN.
        assertTrue(ExternalServers.requests().contains(
                "GET /api3/egrDetails?key=kontur-key&inn=770300000011&ogrn=304770300000011"));
        assertTrue(card.contains("0300000011"));
    }

    @Test
    public void draftWithSameInnWarnsInsteadOfCreating() {
        card("7702000001", "ООО Василёк", "Васильев Василий Васильевич");
        tap(activity.getString(R.string.AutomaticaCreate));
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
        tap(activity.getString(R.string.AutomaticaSave));
        assertEquals(activity.getString(R.string.DraftSaved), alert());
        ((AlertDialog) top().getVisibleDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        back();
        assertTrue(top() instanceof SearchClientActivity);

        tapRow("ООО Василёк");
        idleUntil(() -> top() instanceof ClientActivity
                && findText(top().getFragmentView(), "Васильев Василий Васильевич") != null, 15000);
        tap(activity.getString(R.string.AutomaticaCreate));
        // The second create attempt finds the saved draft with the same INN, so it warns and the
        // card stays on top.
        assertEquals(activity.getString(R.string.DraftWithSameInnExists), alert());
        assertTrue(top() instanceof ClientActivity);
    }

    @Test
    public void failedDraftCheckIsShownAndTheNextTapChecksAgain() throws Exception {
        card("7702000001", "ООО Василёк", "Васильев Василий Васильевич");
        // The draft store is unavailable for the first tap.
        Field store = ObjectBox.class.getDeclaredField("boxStore");
        store.setAccessible(true);
        Object kept = store.get(null);
        store.set(null, null);
        try {
            tap(activity.getString(R.string.AutomaticaCreate));
            // The failed check is reported as the generic unknown-error toast.
            idleUntil(() -> activity.getString(R.string.AutomaticaUnknownError).equals(ShadowToast.getTextOfLatestToast()), 5000);
        } finally {
            store.set(null, kept);
        }
        assertTrue(top() instanceof ClientActivity);
        // With the store back, the second tap opens the form, which shows that a failed check
        // leaves the button usable.
        tap(activity.getString(R.string.AutomaticaCreate));
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
    }

    @Test
    public void secondSearchBeforeTheFirstAnswersListsOnlyItsOwnClients() {
        openSearch();
        search("Ромашка");
        EditText field = ClientsActivityTest.find(top().getActionBar(), EditText.class);
        field.setText("Лютик");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until both searches have reached the server and the second query's row shows.
        idleUntil(() -> PartnerServer.requests("/client/search") == 2 && findText(top().getFragmentView(), "ООО Лютик") != null, 15000);
        // An extra 500 ms of idling gives a late answer to the first search time to arrive; its
        // row must still be missing.
        idleUntil(() -> true, 500);
        assertNull(findText(top().getFragmentView(), "ООО Ромашка"));
    }

    @Test
    public void clientInOneCProcessingWarnsInsteadOfEditing() {
        card("7701000003", "ООО Клевер", "Клевер на Ленинском");
        tap(activity.getString(R.string.AutomaticaEdit));
        assertEquals(activity.getString(R.string.Automatica_ClientEditingDisabled), alert());
        assertTrue(top() instanceof ClientActivity);
    }

    @Test
    public void networkFailureShowsConnectionMessage() throws Exception {
        openSearch();
        // Stopped after the search screen has opened, so only the search request meets the dead
        // server.
        PartnerServer.stop();
        search("7701000001");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals(activity.getString(R.string.ConnectionProblems), ShadowToast.getTextOfLatestToast());
        // A connection failure sends nothing to ExternalServers as a fallback.
        assertTrue(ExternalServers.requests().isEmpty());
        assertNull(findText(top().getFragmentView(), "ООО Ромашка"));
    }
}
