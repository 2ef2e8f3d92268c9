/*
 * Builds and submits the store edit form. createView lays out a client summary, a section header
 * and one input per store property, and fills several default values into the edit ticket before
 * the matching views are added. Every field view and default reads from or writes to the ticket
 * that getEntity returns. A tap on the send button runs validate, then fixTicket when a positive
 * ticket id to fix was given, or createTicket otherwise. The resulting pair of success flag and
 * message decides which alert is shown on the main thread.
 */
package com.quavivia.unilever.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Dictionary;
import com.quavivia.unilever.data.model.automatica.EditStoreTicket;
import com.quavivia.unilever.data.model.automatica.Field;
import com.quavivia.unilever.data.model.automatica.FormEntity;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.ViewUtils;
import com.quavivia.unilever.view.BooleanView;
import com.quavivia.unilever.view.ClientShortView;
import com.quavivia.unilever.view.DropdownView;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.FindEditTextView;
import com.quavivia.unilever.view.GeoEditTextView;
import com.quavivia.unilever.view.SectionView;
import com.quavivia.unilever.view.TimeRangeView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Two constructors cover two paths: one starts from a selected client, the other reopens an
 * existing ticket to fix, and in that case client stays null.
 */
public class EditStoreActivity extends StoreEntityActivity {

    public static final String TAG = "EditStoreActivity";

    /**
     * Null when the fix-ticket constructor is used, so every default and view step that reads from
     * it checks for null first.
     */
    private ClientShortView.ClientViewInterface client;
    private EditStoreTicket editStoreTicket;
    /**
     * Stays 0 unless the second constructor sets it. A positive value sends through fixTicket and
     * tags error reports with this id instead of "new".
     */
    private long needFixTicketId;
    private Button sendButton;

    /**
     * Passes the client to the parent as well and leaves needFixTicketId at 0, so sending creates
     * a new ticket.
     */
    public EditStoreActivity(Bundle args, ClientShortView.ClientViewInterface client, EditStoreTicket editStoreTicket) {
        super(args, client);
        this.client = client;
        this.editStoreTicket = editStoreTicket;
    }

    /**
     * Passes a null client to the parent, so the INN for the subject code lookup must come from
     * the ticket's client.inn field, or createView throws.
     */
    public EditStoreActivity(Bundle args, EditStoreTicket editStoreTicket, long needFixTicketId) {
        super(args, null);
        this.editStoreTicket = editStoreTicket;
        this.needFixTicketId = needFixTicketId;
    }

    @Override
    protected String getActionBarTitle() {
        return LocaleController.getString("EditStoreTitle", R.string.EditStoreTitle);
    }

    /**
     * The edit ticket is the form entity that the add helpers and the default-filling steps below
     * all read and write.
     */
    @Override
    protected FormEntity getEntity() {
        return editStoreTicket;
    }

    @Override
    public View createView(Context context) {
        super.createView(context);
        // The cast expects the parent's createView to have built fragmentView as a FrameLayout.
        // The shadow and the bottom panel are layered onto it at the end.
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        ClientShortView clientShortView = new ClientShortView(context);
        rootLayout.addView(clientShortView);
        if (client != null) {
            clientShortView.setClient(client);
        }

        SectionView storeInfoSectionView = new SectionView(context);
        storeInfoSectionView.setTitle(LocaleController.getString("StoreInfo", R.string.StoreInfo));
        rootLayout.addView(storeInfoSectionView);

        // These are applied after setClient, so the ticket's own inn and full_name, when present,
        // are the values set last on the summary.
        Field innField = getEntity().getField("client", "inn");
        Field fullNameField = getEntity().getField("client", "full_name");
        if (innField != null) {
            clientShortView.setInn(innField.value);
        }
        if (fullNameField != null) {
            clientShortView.setFullName(fullNameField.value);
        }

        // Короткое наименование ТТ
        Property shortStoreNameProperty = staticData.getStoreProperty("name");
        // Fills the short name only when the ticket has none, so an existing name survives. For
        // example, an empty name with a client present becomes client.get1CName().
        if (getEntity().getValue(shortStoreNameProperty).isEmpty() && client != null) {
            getEntity().setValue(shortStoreNameProperty, client.get1CName());
        }

        // Вид деятельности ТТ
        Property storeBusinessTypeProperty = staticData.getStoreProperty("business_type");
        // Unlike the short name, the business type is overwritten whenever the client gives a
        // non-null activity type, even if the ticket already had one.
        String storeBusinessTypeDefaultValue = client == null ? null : client.getActivityType();
        if (storeBusinessTypeDefaultValue != null) {
            getEntity().setValue(storeBusinessTypeProperty, storeBusinessTypeDefaultValue);
        }

        // Тип установки ТТ
        Property storeSetupTypeProperty = staticData.getStoreProperty("ttu");

        // Регион ТТ
        Property regionProperty = staticData.getStoreProperty("tt_region");

        // Фактический адрес
        Property addressProperty = staticData.getStoreProperty("tt_address");

        // Адрес по счёт фактуре
        Property storeInvoiceAddressProperty = staticData.getStoreProperty("invoice_address");
        // Copies the actual address into the invoice address only when the invoice address is
        // empty. This runs before any view is built, so the invoice field starts with that copy.
        if (getEntity().getValue(storeInvoiceAddressProperty).isEmpty()) {
            getEntity().setValue(storeInvoiceAddressProperty, getEntity().getValue(addressProperty));
        }

        // Зона обслуживания
        Property latitudeProperty = staticData.getStoreProperty("latitude");
        Property longitudeProperty = staticData.getStoreProperty("longitude");
        Property serviceZoneProperty = staticData.getStoreProperty("service_zone");

        // КПП
        Property kppProperty = staticData.getStoreProperty("tt_kpp");

        // Режим работы ТТ
        Property workHoursProperty = staticData.getStoreProperty("work_hours");

        // Время приемки ТТ
        Property acceptanceHoursProperty = staticData.getStoreProperty("acceptance_hours");

        // Время обеда ТТ
        Property lunchHoursProperty = staticData.getStoreProperty("lunch_hours");

        // Контактное лицо ТТ
        Property contactPersonProperty = staticData.getStoreProperty("contact_person");
        // The placeholder contact person and phone are written only in debug builds, and only into
        // empty values.
        if (getEntity().getValue(contactPersonProperty).isEmpty() && BuildVars.IN_DEBUG) {
            getEntity().setValue(contactPersonProperty, "Иван Иванов");
        }

        // Контактный телефон ТТ
        Property contactPhoneProperty = staticData.getStoreProperty("contact_phone");
        if (getEntity().getValue(contactPhoneProperty).isEmpty() && BuildVars.IN_DEBUG) {
            getEntity().setValue(contactPhoneProperty, "7 (900) 000 00 00");
        }

        // Сезонность ТТ
        Property storeSeasonProperty = staticData.getStoreProperty("tt_is_season");

        // Профиль ТТ
        Property storeProfileProperty = staticData.getStoreProperty("tt_specialty");

        // Код объекта ВЭТИС
        Property vetisObjectCodeProperty = staticData.getStoreProperty("supervised_object_code");

        // Адрес объекта ВЭТИС
        Property vetisAddressProperty = staticData.getStoreProperty("supervised_object_address");

        // Посещаемые дни ТТ
        Property storeVisitDaysProperty = staticData.getStoreProperty("visit_days");

        // Е-мейл ОФД
        Property ofdEmailProperty = staticData.getStoreProperty("tt_ofd_email");

        // Телефон ОФД
        Property ofdPhoneProperty = staticData.getStoreProperty("tt_ofd_phone");

        // Название торговой точки
        EditTextView storeNameEditTextView = new EditTextView(context);
        storeNameEditTextView.setNumeric(false);
        storeNameEditTextView.setCapitalize(true);
        addEditText(shortStoreNameProperty, storeNameEditTextView,
                LocaleController.getString("ShortName", R.string.ShortName));

        // Вид деятельности ТТ
        List<Dictionary.Item> storeBusinessTypeItems = staticData.getDictionaryItems(storeBusinessTypeProperty);
        DropdownView storeBusinessTypeDropdownView = new DropdownView(context);
        addDropDown(storeBusinessTypeProperty, storeBusinessTypeDropdownView,
                LocaleController.getString("ActivityType", R.string.ActivityType),
                storeBusinessTypeItems, null, null, true);

        // Тип установки ТТ
        DropdownView storeSetupTypeView = new DropdownView(context, false);
        addSetupTypeDropDown(storeSetupTypeProperty, storeSetupTypeView,
                LocaleController.getString("StoreSetupType", R.string.StoreSetupType));

        // Регион ТТ
        DropdownView regionDropdownView = new DropdownView(context);
        addRegionDropDown(regionProperty, regionDropdownView,
                LocaleController.getString("Region", R.string.Region));

        // Фактический адрес; найденный адрес также подставляется в адрес по счёт фактуре
        EditTextView invoiceAddressEditTextView = new EditTextView(context);
        // Created ahead of initGeo because the consumer below captures it. It is passed to
        // addInvoiceAddressEditText afterwards.
        invoiceAddressEditTextView.setLines(3);
        // Keeps the view and the ticket in step: the found address is shown, any error mark is
        // cleared, and the invoice address property gets the same value.
        Consumer<String> invoiceAddressConsumer = value -> {
            invoiceAddressEditTextView.setValue(value);
            invoiceAddressEditTextView.setError(false);
            getEntity().setValue(storeInvoiceAddressProperty, value);
        };
        initGeo(addressProperty, latitudeProperty, longitudeProperty, serviceZoneProperty,
                LocaleController.getString("RealAddress", R.string.RealAddress),
                LocaleController.getString("AutomaticaServiceZone", R.string.AutomaticaServiceZone),
                new GeoEditTextView(context), invoiceAddressConsumer);

        // Адрес по счёт фактуре
        addInvoiceAddressEditText(addressProperty, storeInvoiceAddressProperty, invoiceAddressEditTextView);

        // КПП
        if (client != null && !client.getKpp().isEmpty()) {
            // The kpp row is added only when a client with a non-empty kpp is present. An existing
            // ticket value is kept; otherwise the client's value is copied in first, so the view
            // starts filled.
            if (getEntity().getValue(kppProperty).isEmpty()) {
                //заполним значением из выбранного клиента
                getEntity().setValue(kppProperty, client.getKpp());
            }
            addKpp(kppProperty);
        }

        // Режим работы ТТ
        TimeRangeView workHoursTimeRangeView = new TimeRangeView(context);
        addTimeRange(workHoursProperty, workHoursTimeRangeView,
                LocaleController.getString("AutomaticaWorkingHours", R.string.AutomaticaWorkingHours));

        // Время приемки ТТ
        TimeRangeView acceptanceHoursTimeRangeView = new TimeRangeView(context);
        addTimeRange(acceptanceHoursProperty, acceptanceHoursTimeRangeView,
                LocaleController.getString("AutomaticaAcceptanceHours", R.string.AutomaticaAcceptanceHours));

        // Время обеда ТТ
        TimeRangeView lunchHoursTimeRangeView = new TimeRangeView(context);
        addTimeRange(lunchHoursProperty, lunchHoursTimeRangeView,
                LocaleController.getString("AutomaticaLunchHours", R.string.AutomaticaLunchHours));

        // Контактное лицо ТТ
        EditTextView contactPersonEditTextView = new EditTextView(context);
        contactPersonEditTextView.setCapitalize(true);
        addEditText(contactPersonProperty, contactPersonEditTextView,
                LocaleController.getString("AutomaticaContactPerson", R.string.AutomaticaContactPerson));

        // Контактный телефон ТТ
        EditTextView contactPhoneEditTextView = new EditTextView(context);
        // Only digits, spaces and parentheses are accepted. The mask groups 11 digits as 1, 3, 3,
        // 2 and 2, the same layout as the debug phone placeholder.
        contactPhoneEditTextView.setNumeric(true, "0123456789 ()");
        contactPhoneEditTextView.setMask("[0] ([000]) [000] [00] [00]", null);
        addEditText(contactPhoneProperty, contactPhoneEditTextView,
                LocaleController.getString("AutomaticaContactPhone", R.string.AutomaticaContactPhone));

        // Сезонность ТТ
        BooleanView seasonBooleanView = new BooleanView(context);
        addBoolean(storeSeasonProperty, seasonBooleanView);

        // Профиль ТТ
        EditTextView storeProfileEditTextView = new EditTextView(context);
        addEditText(storeProfileProperty, storeProfileEditTextView,
                LocaleController.getString("AutomaticaStoreSpecialty", R.string.AutomaticaStoreSpecialty));

        // ИД субъекта
        final Property subjectCodeProperty = staticData.getClientProperty("subject_code");
        FindEditTextView subjectCodeEditTextView = new FindEditTextView(context);
        subjectCodeEditTextView.setMercuryMask();
        final String clientInn;
        // The INN for the subject code lookup comes from the client when there is one, and
        // otherwise from the ticket's client.inn field, if that field exists.
        if (client != null) {
            clientInn = client.getInn();
        } else {
            Field clientInnField = editStoreTicket == null ? null
                    : editStoreTicket.getField("client", "inn");
            clientInn = clientInnField != null ? clientInnField.value : null;
        }
        // Without an INN the lookup cannot run, so view creation fails here instead of showing a
        // form with this field unusable.
        if (clientInn == null) {
            throw new IllegalStateException("Невозможно получить ИНН для поиска кода хоз. субъекта.");
        }
        addSubjectCodeEditText(subjectCodeProperty, subjectCodeEditTextView, clientInn,
                null, null, false);

        // ИД ветеринарного объекта ВЭТИС
        FindEditTextView vetisObjectCodeEditTextView = new FindEditTextView(context);
        vetisObjectCodeEditTextView.setMercuryMask();
        // Receives the subject code view together with the object code and address properties, so
        // this lookup has access to the subject code entered above.
        addSupervisedObjectFindEditText(vetisObjectCodeProperty, vetisAddressProperty,
                vetisObjectCodeEditTextView, subjectCodeEditTextView);

        // Посещаемые дни ТТ
        addVisitDays(storeVisitDaysProperty);

        // Е-мейл ОФД
        addOfdEmail(context, ofdEmailProperty);

        // Телефон ОФД
        addOfdPhone(context, ofdPhoneProperty);

        // Комментарий для отдела пополнения
        addComment();

        // Внизу – тень
        View shadowView = new View(context);
        shadowView.setBackgroundResource(R.drawable.header_shadow_reverse);
        // The bottom margin of 66 lifts the 3-high shadow off the screen bottom, so it sits over
        // the top edge of the bottom panel.
        frameLayout.addView(shadowView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3,
                Gravity.START | Gravity.BOTTOM, 0, 0, 0, 66));

        // Панель внизу
        LinearLayout bottomView = new LinearLayout(context);
        bottomView.setOrientation(LinearLayout.VERTICAL);
        bottomView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
        frameLayout.addView(bottomView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM, 0, 0, 0, 0));

        // Кнопка «Отправить»
        sendButton = new Button(context);
        sendButton.setText(R.string.AutomaticaSend);
        ViewUtils.applyAutomaticaButtonStyle(sendButton);
        bottomView.addView(sendButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, Gravity.START, 16, 7, 16, 8));

        // Отправим заявку
        Disposable sendDisposable = RxView.clicks(sendButton)
                .doOnNext(it -> {
                    Dialogs.showProgressAlert(this);
                    AndroidUtilities.hideKeyboard(sendButton);
                })
                .flatMapSingle(it -> validate())
                .flatMapSingle(pair -> {
                    boolean valid = pair.first;
                    String warnings = pair.second;
                    Log.d(TAG, String.format("Is valid: %s, %s", valid, warnings));
                    if (valid) {
                        // A needFixTicketId above 0 picks fixTicket. The default 0 from the first
                        // constructor picks createTicket.
                        Single<Boolean> single = (needFixTicketId > 0)
                                ? AutomaticaRepository.fixTicket(context, sessionKey, needFixTicketId, editStoreTicket)
                                : AutomaticaRepository.createTicket(context, sessionKey, editStoreTicket);
                        return single
                                .map(isSent -> Pair.create(isSent, pair.second))
                                .onErrorReturn(throwable -> {
                                    Log.e(TAG, "An error occurred while sending ticket:", throwable);
                                    String errorMessage;
                                    if (throwable instanceof NetworkError) {
                                        errorMessage = LocaleController.getString("ConnectionProblems", R.string.ConnectionProblems);
                                    } else {
                                        errorMessage = LocaleController.getString("AutomaticaTicketSendError", R.string.AutomaticaTicketSendError);
                                    }
                                    final String ticket_id;
                                    final Map<String, Object> extras = new HashMap<>();
                                    if (needFixTicketId > 0) {
                                        ticket_id = String.valueOf(needFixTicketId);
                                    } else {
                                        ticket_id = "new";
                                    }
                                    extras.put("ticket_id", ticket_id);
                                    Rollbar.instance().error(throwable, extras, "Ошибка отправки заявки.");
                                    return Pair.create(false, errorMessage);
                                });
                    } else {
                        return Single.just(pair);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    boolean isSent = pair.first;
                    dismissCurrentDialig();
                    Log.d(TAG, String.format("Is sent: %s", isSent));
                    // On success it posts needReloadTickets so listeners can reload their ticket
                    // lists, then closes the fragment.
                    if (isSent) {
                        showSendSuccessAlert();
                        NotificationCenter.getInstance(getCurrentAccount()).postNotificationName(NotificationCenter.needReloadTickets);
                        finishFragment();
                    } else {
                        String message = pair.second;
                        Dialogs.showMessageAlert(this,
                                LocaleController.getString("Attention", R.string.Attention),
                                message);
                    }
                }, error -> {
                    // Reached only by errors that onErrorReturn does not catch, such as a failing
                    // validate. Under RxJava rules this error ends the subscription.
                    dismissCurrentDialig();
                    Log.e(TAG, "An error occurred while clicking send ticket:", error);
                    Dialogs.showMessageAlert(this, R.string.AutomaticaError,
                            R.string.AutomaticaUnknownError);
                    Rollbar.instance().error(error, "Неизвестная ошибка отправки заявки редактирования ТТ.");
                });
        // Added to compositeDisposable so the click subscription can be disposed together with the
        // others.
        compositeDisposable.add(sendDisposable);

        return fragmentView;
    }

    /**
     * Adds the setup type dropdown with a selection callback. The callback shows a warning,
     * without blocking the change, when the stored value is non-empty and differs, ignoring case,
     * from the chosen item's name.
     */
    private void addSetupTypeDropDown(Property storeSetupTypeProperty, DropdownView storeSetupTypeView,
                                      String label) {
        final List<Dictionary.Item> storeSetupTypeItems = staticData.getDictionaryItems(storeSetupTypeProperty);
        addDropDown(storeSetupTypeProperty, storeSetupTypeView, label, storeSetupTypeItems,
                item -> {
                    // Reads the entity's value for this property at the moment the callback runs.
                    // For example, a stored "A" with chosen item "a" shows nothing, while a stored
                    // "A" with chosen "B" shows the AutomaticaRupStore alert.
                    final String rupStoreValue = getEntity().getValue(storeSetupTypeProperty);
                    final String newValue = item.name;
                    if (!rupStoreValue.isEmpty() && !rupStoreValue.equalsIgnoreCase(newValue)) {
                        Dialogs.showMessageAlert(EditStoreActivity.this,
                                LocaleController.getString("Attention", R.string.Attention),
                                LocaleController.getString("AutomaticaRupStore", R.string.AutomaticaRupStore));
                    }
                }, null, true);
    }
}
