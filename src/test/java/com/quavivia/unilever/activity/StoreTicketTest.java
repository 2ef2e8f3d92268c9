/*
 * Robolectric tests that drive the store form through the UI. openCard launches the app, searches
 * an INN and opens the client card. Helpers such as newStore, fillStore, type, choose, hours and
 * searchAddress then fill form cells found by their titles, and send returns the message of the
 * alert that follows the send button. The tests then read what the partner stub received through
 * PartnerServer.tickets(), and the /mercury/v1/operations/ requests logged by ExternalServers.
 * Only openCard sets the activity field, so every helper that calls top() or text() needs it to
 * have run first. The last two tests build an adapter and a view directly, with no activity.
 */
package com.quavivia.unilever.activity;

import static com.quavivia.stubs.Start.clickable;
import static com.quavivia.stubs.Start.findText;
import static com.quavivia.stubs.Start.idleUntil;
import static com.quavivia.stubs.Start.texts;
import static com.quavivia.unilever.activity.ClientsActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavivia.automatica.R;
import com.quavivia.stubs.ExternalServers;
import com.quavivia.stubs.PartnerServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;
import com.quavivia.unilever.adapter.AddressActivityAdapter;
import com.quavivia.unilever.view.EditStoreView;
import com.quavivia.unilever.view.EditTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTicketTest {
    /**
     * Cell titles and fixture values shared by several tests; cell() also matches each title
     * followed by " *".
     */
    private static final String SUBJECT = "Код хозяйствующего субъекта", OBJECT = "Код поднадзорного объекта",
            ADDRESS = "Фактический адрес", EMAIL = "E-mail для чеков ОФД", ZONE = "Москва Центр", ROMASHKA = "ООО Ромашка";
    /**
     * Set by openCard; top(), text() and the location shadow all read it.
     */
    private LaunchActivity activity;

    @Before
    public void setUp() {
        Stubs.startAll();
        Stubs.resetAll();
    }

    @Test
    public void newStoreComesBackIntoClientTicket() {
        openCard("7702000001", "ООО Василёк");
        click(text(R.string.AutomaticaCreate));
        idleUntil(() -> top() instanceof CreateClientActivity, 10000);
        // Kept so the wait after saving can check that the same form instance comes back, not a
        // new one.
        CreateClientActivity clientForm = (CreateClientActivity) top();
        newStore();
        type("Краткое наименование", "Василёк на Мясницкой");
        choose("Вид деятельности", "Розничная торговля");
        fillStore();
        searchAddress("Мясницкая 20", "Россия, Москва, Мясницкая улица, 20с1");
        type("Телефон для чеков ОФД", "84951112233");
        // The subject code of the INN, then the supervised object chosen among its locations.
        find(cell(SUBJECT), ImageButton.class).performClick();
        // The subject code shows once the lookup for the INN has answered.
        idleUntil(() -> shows("b2000000-0000-4000-8000-000000000001"), 15000);
        find(cell(OBJECT), ImageButton.class).performClick();
        pick("Склад на Кутузовском");
        click(text(R.string.AutomaticaSave));

        // Saving the store pops back to this same client form, whose entity now carries the
        // subject_code chosen in the store.
        idleUntil(() -> top() == clientForm, 5000);
        assertEquals("b2000000-0000-4000-8000-000000000001", clientForm.getEntity().getValue("subject_code"));
        click("Василёк на Мясницкой");
        idleUntil(() -> top() instanceof CreateStoreActivity, 5000);
        // Reopening the saved store row shows what was entered: for example, the phone typed as
        // 84951112233 comes back as "8 (495) 111 22 33", and the hours picked as 9 and 18 show as
        // "09:00" and "18:00".
        List<String> store = texts(top().getFragmentView());
        assertTrue(store.toString(), store.containsAll(List.of("Россия, Москва, Мясницкая улица, 20с1", ZONE,
                "e2000000-0000-4000-8000-000000000002", "09:00", "18:00", "8 (495) 111 22 33")));
    }

    @Test
    public void partnerStoreTicketIsSent() {
        openCard("7701000001", ROMASHKA);
        newStore();
        fillStore();
        // The device stands on Tverskaya: its location is sent, named by the nearest address.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7576);
        location.setLongitude(37.6113);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix as the last known GPS location for the
        // address screen to use.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        find(cell(ADDRESS), ImageButton.class).performClick();
        idleUntil(() -> top() instanceof AddressActivity, 5000);
        click("Россия, Москва, Тверская улица, 1");
        // The zone shows only after the picked address has been matched to a zone.
        idleUntil(() -> top() instanceof CreateStoreActivity && shows(ZONE), 10000);
        type(EMAIL, "ofd@romashka.ru");
        // The new ticket is appended, so its index is the size taken before sending.
        int before = PartnerServer.tickets().size();
        assertEquals(text(R.string.TicketSendingSuccess), send());

        assertTrue(top() instanceof ClientActivity);
        JsonObject ticket = PartnerServer.tickets().get(before);
        assertEquals("[\"store_create\"]", ticket.get("types").toString());
        // Values are read in the order of the ids asked. For example, 203 holds the address, 212
        // and 213 the latitude and longitude as strings, and 214 the hours 9 and 18 joined as
        // "09:00-18:00".
        assertEquals(List.of("Россия, Москва, Тверская улица, 1", "55.7576", "37.6113", "09:00-18:00", "1000000", "61", "ofd@romashka.ru"),
                store(ticket, 203, 212, 213, 214, 217, 218, 224));
    }

    @Test
    public void partnerStoreIsEditedAndSent() {
        openCard("7701000001", ROMASHKA);
        idleUntil(() -> shows("Ромашка на Тверской"), 15000);
        // The first store's edit button.
        find(all(top().getFragmentView(), EditStoreView.class).get(0), ImageButton.class).performClick();
        // The first EditStoreView's button opens the edit screen for that existing store.
        idleUntil(() -> top() instanceof EditStoreActivity, 5000);
        hours("Обеденный перерыв", 14, 15);
        type(EMAIL, "kassa@romashka.ru");
        int before = PartnerServer.tickets().size();
        assertEquals(text(R.string.TicketSendingSuccess), send());

        JsonObject ticket = PartnerServer.tickets().get(before);
        assertEquals("[\"store_update\"]", ticket.get("types").toString());
        // The update keeps the store's existing code under 202, and the lunch break picked as 14
        // and 15 goes out under 216 as "14:00-15:00".
        assertEquals(List.of("S-0011", "14:00-15:00", "61", "e1000000-0000-4000-8000-000000000001", "kassa@romashka.ru"),
                store(ticket, 202, 216, 218, 219, 224));
    }

    @Test
    public void refusalsShowTheirMessages() {
        openCard("7701000001", ROMASHKA);
        newStore();
        fillStore();
        int before = PartnerServer.tickets().size();
        // A point outside every zone clears the zone and tells the user.
        searchAddress("Варшавское", "Россия, Москва, Варшавское шоссе, 150");
        // Outside every zone the alert comes first, then the address cell shows the
        // placemark-not-found text, and sending is refused for the missing zone.
        assertEquals(text(R.string.ZoneNotDetermined), alert());
        assertTrue(texts(cell(ADDRESS)).contains(text(R.string.AutomaticaPlacemarkNotFound)));
        assertEquals(text(R.string.ZoneRequired), send());

        searchAddress("Тверская", "Россия, Москва, Тверская улица, 1");
        idleUntil(() -> shows(ZONE), 10000);
        // Each send from here on is refused one check at a time: equal codes, then no e-mail or
        // phone, then a malformed e-mail. The count check at the end proves none of them posted a
        // ticket.
        type(OBJECT, "a1000000-0000-4000-8000-000000000001");
        assertEquals(text(R.string.CodesAreEqual), send());
        type(OBJECT, "");
        assertEquals(text(R.string.AutomaticaEmailOrPhoneRequired), send());
        type(EMAIL, "ofd.romashka.ru");
        assertEquals(text(R.string.AutomaticaEmailNotValid), send());
        assertEquals(before, PartnerServer.tickets().size());
    }

    @Test
    public void mercuryNotFoundAndRetriesUntilDone() {
        openCard("7701000001", ROMASHKA);
        newStore();
        // An unknown subject code: Mercury's bad-request is told as not found.
        type(SUBJECT, "c3000000-0000-4000-8000-000000000000");
        // Asking for objects under the unknown code ends in the not-found toast, not a choices
        // dialog.
        find(cell(OBJECT), ImageButton.class).performClick();
        idleUntil(() -> text(R.string.AutomaticaMercuryNotFound).equals(ShadowToast.getTextOfLatestToast()), 15000);

        // Only the active one of the INN's two codes is offered.
        find(cell(SUBJECT), ImageButton.class).performClick();
        // The dialog lists the INN's subject codes; the old code's row must be absent.
        idleUntil(() -> choices().contains(ROMASHKA), 15000);
        assertFalse(choices().contains("ООО Ромашка (старый код)"));
        pick(ROMASHKA);
        // The operation is still in process at its first two checks.
        ExternalServers.setPendingChecks(2);
        find(cell(OBJECT), ImageButton.class).performClick();
        pick("Магазин на Тверской");
        idleUntil(() -> shows("e1000000-0000-4000-8000-000000000001"), 5000);
        assertTrue(texts(cell(OBJECT)).contains("г. Москва, ул. Тверская, д. 1"));
        // With two pending checks the operation is polled 2 + 1 = 3 times before its result is
        // used.
        assertEquals(3, ExternalServers.requests().stream().filter(r -> r.startsWith("GET /mercury/v1/operations/")).count());
    }

    @Test
    public void addressListWithTheLiveLocationRowNumbersEachAddressOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is built without an activity and fed two addresses, each paired with its
        // coordinates as "lon lat".
        AddressActivityAdapter adapter = new AddressActivityAdapter(context, 1, 0);
        String tverskaya = "Россия, Москва, Тверская улица, 1", myasnitskaya = "Россия, Москва, Мясницкая улица, 20с1";
        adapter.addresses.add(Pair.create(tverskaya, "37.6113 55.7576"));
        adapter.addresses.add(Pair.create(myasnitskaya, "37.6361 55.7644"));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Measuring and laying out at 1080 by 4000 px makes the RecyclerView bind its rows, so
        // texts() can see them with no window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> shown = texts(list);
        int at = shown.indexOf(tverskaya);
        // Another row may come before the addresses, so the slice starts one text ahead of
        // Tverskaya: each address follows its own number, 1 then 2.
        assertEquals(List.of("1", tverskaya, "2", myasnitskaya), shown.subList(at - 1, at + 3));
    }

    @Test
    public void textFieldTakesAnyTextOnceNoLongerNumeric() {
        EditTextView view = new EditTextView(RuntimeEnvironment.getApplication());
        // The field is first made numeric with this character set, then switched back.
        view.setNumeric(true, "0123456789 ()");
        view.setNumeric(false, "0123456789 ()");
        // Once no longer numeric, the inner EditText must still report itself as a text editor.
        assertTrue(find(view, EditText.class).onCheckIsTextEditor());
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private BaseFragment top() {
        // The screen on top of the activity's fragment stack, which every wait below checks.
        return activity.getLastFragment();
    }

    /** From the clients screen: search the INN and open its card. */
    private void openCard(String inn, String name) {
        activity = Start.launch();
        click(text(R.string.SearchClientTitle));
        idleUntil(() -> top() instanceof SearchClientActivity, 5000);
        EditText search = find(top().getActionBar(), ActionBarMenuItem.class).getSearchField();
        search.setText(inn);
        // The search runs on the IME search action, the same as pressing search on the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(name);
        // The card loads from the stubs, hence the longer wait.
        idleUntil(() -> top() instanceof ClientActivity, 15000);
    }

    private void newStore() {
        click(text(R.string.AddStore));
        idleUntil(() -> top() instanceof CreateStoreActivity, 5000);
    }

    private boolean shows(String text) {
        // Returns false instead of failing while the top fragment has no view yet.
        return top().getFragmentView() != null && findText(top().getFragmentView(), text) != null;
    }

    /** Taps the enabled view showing the text on the top screen. */
    private void click(String text) {
        // Waits until the view is enabled too, so a disabled button is never tapped to no effect.
        idleUntil(() -> shows(text) && findText(top().getFragmentView(), text).isEnabled(), 15000);
        tapText(top().getFragmentView(), text);
    }

    private static void tapText(View root, String text) {
        clickable(findText(root, text)).performClick();
        idleUntil(() -> true, 100);
    }

    private void fillStore() {
        choose("Тип торговой точки", "Стандарт");
        choose("Регион", "Москва");
        hours("Часы работы", 9, 18);
        type("Контактное лицо", "Петров Пётр");
        type("Контактный телефон", "79001234567");
        // Taps the day label Пн after the other required cells are set.
        findText(top().getFragmentView(), "Пн").performClick();
    }

    /** On the address screen: searches the text and picks the found address. */
    private void searchAddress(String text, String address) {
        // The address cell's button opens the address screen, where the action bar item holds the
        // search field.
        find(cell(ADDRESS), ImageButton.class).performClick();
        idleUntil(() -> top() instanceof AddressActivity, 5000);
        ActionBarMenuItem search = find(top().getActionBar(), ActionBarMenuItem.class);
        search.performClick();
        search.getSearchField().setText(text);
        search.getSearchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(address);
        // The wait ends only back on the store screen, once the address cell shows more than three
        // texts, so later steps see the picked address.
        idleUntil(() -> top() instanceof StoreEntityActivity && texts(cell(ADDRESS)).size() > 3, 10000);
    }

    private String send() {
        // The alert's message is returned whether the send succeeded or was refused.
        click(text(R.string.AutomaticaSend));
        return alert();
    }

    /** The message of the shown alert, then closed. */
    private String alert() {
        // Waits for an AlertDialog that is showing and whose message is not empty, since the
        // dialog can be created before its text is set.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && choices().size() > 0 && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().length() > 0, 15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        // Once dismissed, the dialog no longer counts in choices(), so later waits cannot match
        // its texts.
        dialog.dismiss();
        idleUntil(() -> true, 50);
        return message;
    }

    /** The values of the store item (the second) the stand-in was sent, by property id. */
    private static List<String> store(JsonObject ticket, int... ids) {
        List<String> out = new ArrayList<>();
        // Items are read at index 1 of sent.ticket.items. An id that is missing adds nothing and
        // an id that appears twice adds both, so either one changes the list length and fails the
        // equality check.
        JsonObject store = ticket.getAsJsonObject("sent").getAsJsonObject("ticket").getAsJsonArray("items").get(1).getAsJsonObject();
        for (int id : ids) {
            for (JsonElement value : store.getAsJsonArray("properties")) {
                if (value.getAsJsonObject().get("id").getAsInt() == id) {
                    out.add(value.getAsJsonObject().get("value").getAsString());
                }
            }
        }
        return out;
    }

    /** The form's cell titled with the text (or the text and " *"). */
    private View cell(String title) {
        View root = top().getFragmentView();
        // Required cells carry " *" after the title, so both forms are tried for up to 5 s.
        idleUntil(() -> findText(root, title) != null || findText(root, title + " *") != null, 5000);
        View view = findText(root, title) != null ? findText(root, title) : findText(root, title + " *");
        // Climbs from the title until the view's grandparent is a ScrollView, which is the row
        // inside the form's scrolling content. The title must lie inside a ScrollView.
        while (!(view.getParent().getParent() instanceof ScrollView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void type(String title, String text) {
        // setText alone, with no key events; the short idle lets listeners react before the next
        // step.
        find(cell(title), EditText.class).setText(text);
        idleUntil(() -> true, 50);
    }

    private void choose(String title, String item) {
        // The field is opened with touch events rather than a click, then the item is picked from
        // the dialog that appears.
        tap(find(cell(title), EditText.class));
        pick(item);
    }

    private static List<String> choices() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Texts of the latest dialog while it shows; an empty list when there is none or it was
        // dismissed.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : List.of();
    }

    /** Taps the row of the shown choices dialog that holds the text. */
    private void pick(String item) {
        idleUntil(() -> choices().contains(item), 30000);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    /** Picks whole hours for both ends of a time range in the time dialogs. */
    private void hours(String title, int... hours) {
        // The first two EditTexts in the cell are the begin and end. hours(title, 9, 18) sets
        // 09:00 and 18:00, always at minute 0.
        List<EditText> ends = all(cell(title), EditText.class);
        for (int i = 0; i < 2; i++) {
            tap(ends.get(i));
            // Each tap opens a fresh TimePickerDialog, which becomes the latest dialog.
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateTime(hours[i], 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at (1, 1) with the same timestamp form one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idleUntil(() -> true, 50);
    }

    /**
     * Collects every match in pre-order, the view itself included, unlike find, which stops at the
     * first.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }
}
