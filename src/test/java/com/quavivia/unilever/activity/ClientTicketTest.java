/*
 * Fills in and sends client and store ticket forms end to end under Robolectric, then reads the
 * JSON that PartnerServer received. The helpers chain together. launch opens a screen from the
 * clients screen. openCard searches an INN and waits for the card's enabled action button, and
 * openForm presses that button to reach a ClientEntityActivity. field, type, pick and touch then
 * act on form fields found by their titles. press records in dialogsBefore how many dialogs had
 * been shown, so dialogShows matches only alerts that appeared after the latest press. item and
 * value read a ticket's items and their id/value properties.
 */
package com.quavivia.unilever.activity;

import static com.quavivia.stubs.Start.containing;
import static com.quavivia.stubs.Start.clickable;
import static com.quavivia.stubs.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavivia.automatica.R;
import com.quavivia.stubs.PartnerServer;
import com.quavivia.stubs.Start;
import com.quavivia.stubs.Stubs;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.TimeRangeView;
import com.quavivia.unilever.view.ValidatedView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientTicketTest {
    private LaunchActivity activity;
    // Dialogs shown before the last press are not looked at.
    private int dialogsBefore;

    @Before
    public void setUp() {
        Stubs.startAll();
        Stubs.resetAll();
    }

    @After
    public void tearDown() {
        // galleryPhoto sets this property, so clearing it keeps a temporary gallery folder from
        // carrying over into later tests.
        System.clearProperty("gallery.dir");
    }

    @Test
    public void createdTicketWithPhotoAndStoreReachesPartner() throws Exception {
        File photo = galleryPhoto();
        openForm("7702000001", R.string.AutomaticaCreate);
        fillClient();
        attachPhoto(photo.getName());
        addStore();
        type("Комментарий к заявке", "Новый клиент");
        int[] posted = {0};
        // Counts needReloadTickets posts, so the test can assert exactly one after the send.
        NotificationCenter.getInstance(0).addObserver((id, a, args) -> posted[0]++, NotificationCenter.needReloadTickets);
        // send waits for the success alert and returns the newest ticket that PartnerServer holds.
        JsonObject ticket = send("Заявка успешно отправлена");

        assertTrue(top() instanceof SearchClientActivity);
        assertEquals(1, posted[0]);
        assertEquals("Новый клиент", ticket.get("comment").getAsString());
        JsonObject client = item(ticket, 0, "client_create");
        assertEquals("Василёк Опт", value(client, 103));
        assertEquals("11", value(client, 116));
        assertEquals("139", value(client, 120));
        // No delay chosen: the category without a delay.
        assertEquals("145", value(client, 119));
        assertEquals("044525225", value(client, 123));
        // Property 126 must equal the contract number stored under automatica_contract_number in
        // main settings 0.
        assertEquals(value(client, 126), MessagesController.getMainSettings(0).getString("automatica_contract_number", ""));
        // The second item must be a store creation carrying the store's short name.
        assertEquals("Магазин на Тверской", value(item(ticket, 1, "store_create"), 201));
        // The 2400 px photo, over 1 MB, reached the stand-in scaled to 1280 px.
        byte[] bytes = PartnerServer.photo(ticket.getAsJsonArray("photos").get(0).getAsJsonObject().get("url").getAsString());
        // Reads the uploaded bytes by the url in the ticket's first photos entry and decodes them
        // to check the width.
        assertEquals(1280, ImageIO.read(new ByteArrayInputStream(bytes)).getWidth());
    }

    @Test
    public void videoAndACameraResultWithoutAPhotoAreNotUploaded() {
        openForm("7702000001", R.string.AutomaticaCreate);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        press("Прикрепить фото");
        ChatAttachAlert gallery = (ChatAttachAlert) ShadowDialog.getLatestDialog();
        // A video entry with an .mp4 path; its imageId keys both the selection map and the order
        // list, as a real selection would, before pressSend.
        MediaController.PhotoEntry video = new MediaController.PhotoEntry(0, 100, 0, "/sdcard/DCIM/clip.mp4", 0, true);
        gallery.getSelectedPhotos().put(video.imageId, video);
        gallery.getSelectedPhotosOrder().add(video.imageId);
        gallery.pressSend();
        assertTrue(dialogShows(activity.getString(R.string.OnlyPhotosAllowed)));

        // The camera reports a result, but no photo path was kept for it: no upload starts.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Request code 0 with RESULT_OK and no data; with no camera path kept, the form must start
        // nothing.
        top().onActivityResultFragment(0, Activity.RESULT_OK, null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ticketSentFromADraftRemovedMeanwhileIsReportedSent() throws Exception {
        File photo = galleryPhoto();
        openForm("7702000001", R.string.AutomaticaCreate);
        press("Сохранить");
        // Saving first creates the draft that the later edit starts from.
        idleUntil(() -> dialogShows("Черновик сохранён"), 5000);
        ShadowDialog.getLatestDialog().dismiss();
        // Goes back until the clients screen is on top, however many screens lie above it.
        while (!(top() instanceof ClientsActivity)) {
            activity.onBackPressed();
        }
        press(activity.getString(R.string.MyTickets));
        press("ООО Василёк");
        press("Редактировать");
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
        // Deletes the draft by its id while the form is open, so the send runs for a draft that no
        // longer exists.
        AutomaticaRepository.removeDraft(AutomaticaRepository.getDrafts().blockingGet().get(0).id).blockingGet();

        fillClient();
        attachPhoto(photo.getName());
        addStore();
        send("Заявка успешно отправлена");
        // The form still closes after the send, even though the draft is gone.
        assertFalse(top() instanceof CreateClientActivity);
    }

    @Test
    public void savedDraftIsFoundAgainByInn() {
        openForm("7702000001", R.string.AutomaticaCreate);
        type("Наименование для 1С", "Черновик Василёк");
        press("Сохранить");
        idleUntil(() -> dialogShows("Черновик сохранён"), 5000);
        activity.onBackPressed();
        assertTrue(top() instanceof SearchClientActivity);

        // The same INN's create button now warns about the saved draft instead of opening a form.
        openCard("7702000001", R.string.AutomaticaCreate).performClick();
        idleUntil(() -> dialogShows(activity.getString(R.string.DraftWithSameInnExists)), 5000);
        assertTrue(top() instanceof ClientActivity);
    }

    @Test
    public void dropdownAndDateOpenAgainAfterTheirDialogIsClosedWithoutAChoice() {
        openForm("7702000001", R.string.AutomaticaCreate);
        touch(field("Вид деятельности"));
        // Cancels the dialog without a choice; pick then opens it again, which fails if the field
        // stopped reacting to touches.
        ShadowDialog.getLatestDialog().cancel();
        pick("Вид деятельности", "Розничная торговля");
        touch(field("Дата начала договора"));
        ShadowDialog.getLatestDialog().cancel();
        touch(field("Дата начала договора"));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so index 2 is saved with month part 03.
        date.updateDate(2025, 2, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        press("Сохранить");
        idleUntil(() -> dialogShows("Черновик сохранён"), 5000);

        String draft = AutomaticaRepository.getDrafts().blockingGet().get(0).json;
        // The draft's json wraps the ticket under "ticket"; property 116 must hold the same 11
        // that fillClient's pick gives in the first test.
        JsonObject client = item(JsonParser.parseString(draft).getAsJsonObject().getAsJsonObject("ticket"), 0, "client_create");
        assertEquals("11", value(client, 116));
        assertEquals("2025-03-01", value(client, 127));
    }

    @Test
    public void eachRefusalOfTheFormShowsItsMessage() {
        openForm("7702000001", R.string.AutomaticaCreate);
        // A name that is too long, a БИК that is too short and an unset activity give three field
        // errors from a single send.
        type("Наименование для 1С", "Василёк Оптовая Торговля Плюс");
        type("БИК", "0445");
        send("Исправьте ошибки в форме");
        assertEquals("Превышена допустимая длина значения", error("Наименование для 1С"));
        assertEquals("Обязательное поле", error("Вид деятельности"));
        assertEquals("Неверный формат", error("БИК"));

        fillClient();
        // Each fix moves the refusal on to the next rule: first stores, then photos.
        send("Добавьте хотя бы одну торговую точку");
        addStore();
        send("Прикрепите хотя бы одно фото");
        assertEquals(3, PartnerServer.tickets().size());
    }

    @Test
    public void editedPartnerClientIsSentWithPaymentCategoryAndOperator() {
        // Payment type, delay days (the client had 7) -> payment category, operator.
        String[][] cases = {{"Безналичный расчёт", "0", "145", "1"}, {"Безналичный расчёт", "20", "144", "-1"},
                {"Наличный расчёт", null, "143", "1"}};
        // Each case opens a fresh edit form for the same partner client; the operator is read from
        // the ticket's sent object.
        for (String[] c : cases) {
            openForm("7701000001", R.string.AutomaticaEdit);
            type("Расчётный счёт", "40702810900000000123");
            pick("Форма оплаты", c[0]);
            if (c[1] != null) {
                pick("Отсрочка платежа", c[1]);
                // Only the 20-day choice brings up the AutomaticaTicketToUtf alert; the 0-day
                // choice must not.
                assertEquals(c[1].equals("20"), dialogShows(activity.getString(R.string.AutomaticaTicketToUtf)));
            }
            JsonObject ticket = send("Заявка успешно отправлена");
            JsonObject client = item(ticket, 0, "client_update");
            assertEquals("C-0001", value(client, 108));
            assertEquals("40702810900000000123", value(client, 122));
            assertEquals(c[2], value(client, 119));
            assertEquals(c[3], ticket.getAsJsonObject("sent").get("operator").getAsString());
        }
    }

    @Test
    public void fixGoesToTheTicketsOwnIdAndARefusalShowsTheSendError() {
        launch(R.string.MyTickets);
        press("ООО Одуванчик");
        press("Редактировать");
        type("БИК", "044525225");
        // Requests to /ticket/501 before sending; two more are expected, one per send.
        int requests = PartnerServer.requests("/ticket/501");
        // Moderated on the server meanwhile: the fix is refused with a 400, shown as a send error.
        JsonObject kept = PartnerServer.tickets().get(0);
        // With the ticket in moderation status, the server refuses the fix.
        kept.addProperty("status", "moderation");
        send("Не удалось отправить заявку");
        // A refused send leaves the form open for another try.
        assertTrue(top() instanceof CreateClientActivity);

        kept.addProperty("status", "need_fix");
        send("Заявка успешно отправлена");
        assertEquals(3, PartnerServer.tickets().size());
        // The БИК typed before the refusal must be in the client item of the kept ticket after the
        // successful fix.
        assertEquals("044525225", value(item(kept, 0, "client_create"), 123));
        assertEquals(requests + 2, PartnerServer.requests("/ticket/501"));
    }

    private BaseFragment top() {
        return activity.getLastFragment();
    }

    /** From the clients screen: the INN searched, its card's action button pressed. */
    private void openForm(String inn, int button) {
        launch(R.string.SearchClientTitle);
        openCard(inn, button).performClick();
        // The check accepts the form opened by either button.
        idleUntil(() -> top() instanceof ClientEntityActivity, 15000);
    }

    private void launch(int button) {
        activity = Start.launch();
        press(activity.getString(button));
    }

    /** Searches the INN, opens its card; returns the card's enabled action button. */
    private View openCard(String inn, int button) {
        idleUntil(() -> top() instanceof SearchClientActivity, 5000);
        search(inn);
        press(inn);
        String text = activity.getString(button);
        // Also waits for isEnabled, because the button can show before it accepts presses.
        idleUntil(() -> top() instanceof ClientActivity && shown(text) != null && shown(text).isEnabled(), 15000);
        return shown(text);
    }

    private void search(String query) {
        ActionBarMenuItem item = ClientsActivityTest.find(top().getActionBar(), ActionBarMenuItem.class);
        // openSearch(true) shows the item's search field so its text can be set.
        item.openSearch(true);
        item.getSearchField().setText(query);
        item.getSearchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Sends, waits for the alert; returns the stand-in's newest ticket. */
    private JsonObject send(String message) {
        press("Отправить");
        idleUntil(() -> dialogShows(message), 15000);
        // The last list element is the newest ticket; a send that never reached the server would
        // leave an older ticket here.
        return PartnerServer.tickets().get(PartnerServer.tickets().size() - 1);
    }

    private static JsonObject item(JsonObject ticket, int index, String typeAction) {
        JsonObject item = ticket.getAsJsonArray("items").get(index).getAsJsonObject();
        // Joins type and action with an underscore, so client and create give client_create, and
        // fails when the item at that index is of another kind.
        assertEquals(typeAction, item.get("type").getAsString() + "_" + item.get("action").getAsString());
        return item;
    }

    private static String value(JsonObject item, int property) {
        for (JsonElement v : item.getAsJsonArray("properties")) {
            if (v.getAsJsonObject().get("id").getAsInt() == property) {
                return v.getAsJsonObject().get("value").getAsString();
            }
        }
        // Gives null when no property has that id, so the caller's assertEquals fails showing
        // null.
        return null;
    }

    private void fillClient() {
        type("Наименование для 1С", "Василёк Опт");
        pick("Вид деятельности", "Розничная торговля");
        pick("Форма оплаты", "Безналичный расчёт");
        type("БИК", "044525225");
    }

    /** Fills the store form as the user does and saves it. */
    private void addStore() {
        press("Добавить торговую точку");
        type("Краткое наименование", "Магазин на Тверской");
        pick("Тип торговой точки", "Стандарт");
        pick("Регион", "Москва");
        // The first ImageButton in the store form opens the address search that search() then
        // fills in.
        ClientsActivityTest.find(top().getFragmentView(), ImageButton.class).performClick();
        search("Тверская");
        press("Тверская улица, 1");
        // Waits for a text that shows only once the chosen address has come back into the store
        // form.
        idleUntil(() -> top() instanceof CreateStoreActivity && shown("Москва Центр") != null, 15000);
        TimeRangeView hours = (TimeRangeView) shown("Часы работы").getParent();
        int hour = 9;
        // Sets begin, then end: hour starts at 9 and grows by 12, giving 9:00 and 21:00.
        for (EditTextView end : new EditTextView[]{hours.getTimeBeginEditText(), hours.getTimeEndEditText()}) {
            touch(ClientsActivityTest.find(end, EditText.class));
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateTime(hour, 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            hour += 12;
        }
        type("Контактное лицо", "Пётр Петров");
        type("Контактный телефон", "79001234567");
        shown("Пн").performClick();
        type("E-mail для чеков ОФД", "shop@example.ru");
        press("Сохранить");
        // Saving the store returns to the client form.
        idleUntil(() -> top() instanceof CreateClientActivity, 5000);
    }

    /** A 2400x1800 noisy JPEG (over 1 MB) in the attach dialog's gallery folder. */
    private static File galleryPhoto() throws Exception {
        File dir = Files.createTempDirectory("gallery").toFile();
        System.setProperty("gallery.dir", dir.getPath());
        BufferedImage image = new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB);
        // Random(1) gives the same noise on every run; 2400×1800 ints fill every pixel, and noise
        // compresses poorly, which keeps the JPEG over 1 MB.
        image.setRGB(0, 0, 2400, 1800, new Random(1).ints(2400 * 1800).toArray(), 0, 2400);
        File file = new File(dir, "shop.jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private void attachPhoto(String name) {
        // Camera permission is granted before the attach dialog opens.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        press("Прикрепить фото");
        View gallery = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(gallery, name);
        click(gallery, "Отправить");
        // Waits until the photo's file name shows on the form.
        idleUntil(() -> shown(name) != null, 15000);
    }

    /** Waits for the text on the top screen and clicks it. */
    private void press(String text) {
        idleUntil(() -> shown(text) != null, 15000);
        // Counted before the click, so dialogShows skips every dialog shown earlier and sees only
        // those this press opened.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        clickable(shown(text)).performClick();
    }

    private TextView shown(String part) {
        return containing(top().getFragmentView(), part);
    }

    /** The EditText of the field with this title. */
    private EditText field(String title) {
        View view = shown(title);
        // Climbs from the title's TextView to the enclosing ValidatedView, then takes the first
        // EditText inside it.
        while (!(view instanceof ValidatedView)) {
            view = (View) view.getParent();
        }
        return ClientsActivityTest.find(view, EditText.class);
    }

    private String error(String title) {
        // getError is null for a valid field, and toString would then throw.
        return field(title).getError().toString();
    }

    private void type(String title, String text) {
        field(title).setText(text);
    }

    private void pick(String title, String item) {
        touch(field(title));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = ClientsActivityTest.find(dialog, RecyclerView.class);
        // Scrolls the list 100 px per check until the item is bound; the wait also ends when post
        // returns false, which means the runnable could not be queued.
        idleUntil(() -> containing(dialog, item) != null || !list.post(() -> list.scrollBy(0, 100)), 5000);
        click(dialog, item);
    }

    private static void click(View root, String text) {
        idleUntil(() -> containing(root, text) != null, 5000);
        clickable(containing(root, text)).performClick();
    }

    private static void touch(View view) {
        // Sends only an ACTION_UP at 0,0 with zero times and no meta state; pick and the date
        // steps rely on it to open the field's dialog.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private boolean dialogShows(String message) {
        // contentEquals compares the String with the CharSequence message directly, and dialogs
        // that are not showing AlertDialogs are ignored.
        return ShadowDialog.getShownDialogs().stream().skip(dialogsBefore).anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && message.contentEquals(shadowOf((AlertDialog) d).getMessage()));
    }
}
