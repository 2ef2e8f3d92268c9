/*
 * Builds the form screen for a new trading point, either as a locally saved CreateStore draft or
 * as a CreateStoreTicket sent to the server, on top of the field helpers of StoreEntityActivity.
 * createView shows the client header first. It then fills empty entity values from the client
 * (name, activity type, KPP) and from other fields, and adds the store inputs in a fixed order
 * above a bottom action button. The button's click pipeline depends on the entity type: a draft is
 * only validated and announced through NotificationCenter, while a ticket is validated and then
 * created, or resent through fixTicket when a positive ticket id was given. The subject-code
 * listener has to be set before createView runs, since its value is handed to the field while the
 * view is built.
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.CreateStore;
import com.quavivia.unilever.data.model.automatica.CreateStoreTicket;
import com.quavivia.unilever.data.model.automatica.Dictionary;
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
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.LayoutHelper;

public class CreateStoreActivity extends StoreEntityActivity {
    public static final String TAG = "CreateStoreActivity";
    /**
     * The form being edited. Its runtime type, CreateStore or CreateStoreTicket, decides the
     * button label and which click pipeline createView attaches.
     */
    private FormEntity entity;
    /**
     * Id of an existing ticket to resend. It stays 0 unless the third constructor sets it, and
     * only a value above 0 switches the request from createTicket to fixTicket.
     */
    private long needFixTicketId;
    private Button actionButton;
    /**
     * Read once in createView and passed to the subject code field, so it only takes effect if set
     * before the view is created. It stays null if the setter is never called.
     */
    private EntityActivity.OnSubjectCodeValueChangeListener subjectCodeValueChangeListener;
    /**
     * Null when built through the ticket-id constructor; client data such as INN and full name is
     * then read from the entity's "client" fields instead.
     */
    private ClientShortView.ClientViewInterface client;

    public CreateStoreActivity(Bundle args, final ClientShortView.ClientViewInterface client, final CreateStore entity) {
        super(args, client);
        this.client = client;
        this.entity = entity;
    }

    public CreateStoreActivity(Bundle args, ClientShortView.ClientViewInterface client, final CreateStoreTicket entity) {
        super(args, client);
        this.client = client;
        this.entity = entity;
    }

    /**
     * Reopens a ticket that needs correction. No client is passed, so the header and the INN come
     * from the ticket's own fields, and a ticketId above 0 makes the send step call fixTicket.
     */
    public CreateStoreActivity(Bundle args, CreateStoreTicket entity, long ticketId) {
        super(args, null);
        this.entity = entity;
        this.needFixTicketId = ticketId;
    }

    @Override
    protected String getActionBarTitle() {
        return LocaleController.getString("CreateStoreTitle", R.string.CreateStoreTitle);
    }

    @Override
    protected FormEntity getEntity() {
        return entity;
    }

    @Override
    public View createView(final Context context) {
        // super.createView prepares fragmentView and rootLayout, which everything below appends
        // to; the cast relies on fragmentView being a FrameLayout.
        super.createView(context);
        final FrameLayout frameLayout = (FrameLayout) fragmentView;

        // Информация о клиенте
        ClientShortView clientView = new ClientShortView(context);
        rootLayout.addView(clientView);

        // Without a client object the header is filled from the entity's stored client fields.
        // Either field may be absent, and that part of the header is then left unset.
        if (client == null) {
            Field innField = getEntity().getField("client", "inn");
            Field fullNameField = getEntity().getField("client", "full_name");
            if (innField != null) {
                clientView.setInn(innField.value);
            }
            if (fullNameField != null) {
                clientView.setFullName(fullNameField.value);
            }
        } else {
            clientView.setClient(client);
        }

        // Данные о торговой точке
        SectionView storeSectionView = new SectionView(context);
        storeSectionView.setTitle(LocaleController.getString("StoreInfo", R.string.StoreInfo));
        rootLayout.addView(storeSectionView);

        final Property nameProperty = staticData.getStoreProperty("name");

        // Prefills only an empty name, so a value already held by the entity (for example in a
        // reopened ticket) is never overwritten by the client's 1C name.
        if (getEntity().getValue(nameProperty).isEmpty() && client != null) {
            String name = client.get1CName();
            getEntity().setValue(nameProperty, name);
        }

        final Property businessTypeProperty = staticData.getStoreProperty("business_type");

        if (getEntity().getValue(businessTypeProperty).isEmpty()) {
            // The activity type is copied only when a client exists and reports one; a null leaves
            // the property empty for the dropdown to fill.
            String businessType = client == null ? null : client.getActivityType();

            if (businessType != null) {
                getEntity().setValue(businessTypeProperty, businessType);
            }
        }

        final Property ttuProperty = staticData.getStoreProperty("ttu");
        final Property regionProperty = staticData.getStoreProperty("tt_region");
        final Property realAddressProperty = staticData.getStoreProperty("tt_address");
        final Property invoiceAddressProperty = staticData.getStoreProperty("invoice_address");

        // The invoice address defaults to the current real address, so an entity with only
        // tt_address gets the same text in both fields. An invoice address that is already filled
        // is kept.
        if(getEntity().getValue(invoiceAddressProperty).isEmpty()){
            getEntity().setValue(invoiceAddressProperty, getEntity().getValue(realAddressProperty));
        }

        final Property latitudeProperty = staticData.getStoreProperty("latitude");
        final Property longitudeProperty = staticData.getStoreProperty("longitude");
        final Property serviceZoneProperty = staticData.getStoreProperty("service_zone");
        final Property kppProperty = staticData.getStoreProperty("tt_kpp");
        final Property workHoursProperty = staticData.getStoreProperty("work_hours");
        final Property acceptanceHoursProperty = staticData.getStoreProperty("acceptance_hours");
        final Property lunchHoursProperty = staticData.getStoreProperty("lunch_hours");
        final Property contactPersonProperty = staticData.getStoreProperty("contact_person");

        // Debug builds prefill an empty contact person with a sample name so the form can be
        // submitted quickly; other builds leave it empty for the user.
        if (getEntity().getValue(contactPersonProperty).isEmpty()) {
            if (BuildVars.IN_DEBUG) {
                getEntity().setValue(contactPersonProperty, "Иван Тестов");
            }
        }

        final Property contactPhoneProperty = staticData.getStoreProperty("contact_phone");

        // Debug builds likewise prefill the phone, in the same grouping the phone mask below
        // produces.
        if (getEntity().getValue(contactPhoneProperty).isEmpty()) {
            if (BuildVars.IN_DEBUG) {
                getEntity().setValue(contactPhoneProperty, "7 (900) 000 00 00");
            }
        }

        final Property seasonProperty = staticData.getStoreProperty("tt_is_season");
        final Property specialtyProperty = staticData.getStoreProperty("tt_specialty");
        final Property supervisedCodeProperty = staticData.getStoreProperty("supervised_object_code");
        final Property supervisedAddressProperty = staticData.getStoreProperty("supervised_object_address");
        final Property visitDaysProperty = staticData.getStoreProperty("visit_days");
        final Property ofdEmailProperty = staticData.getStoreProperty("tt_ofd_email");
        final Property ofdPhoneProperty = staticData.getStoreProperty("tt_ofd_phone");
        final EditTextView nameEditText = new EditTextView(context);
        nameEditText.setNumeric(false);
        nameEditText.setCapitalize(true);
        addEditText(nameProperty, nameEditText, LocaleController.getString("ShortName", R.string.ShortName));

        List<Dictionary.Item> businessTypes = staticData.getDictionaryItems(businessTypeProperty);
        addDropDown(businessTypeProperty, new DropdownView(context), LocaleController.getString("ActivityType", R.string.ActivityType), businessTypes, null, null, true);

        List<Dictionary.Item> ttTypes = staticData.getDictionaryItems(ttuProperty);
        addDropDown(ttuProperty, new DropdownView(context), LocaleController.getString("StoreSetupType", R.string.StoreSetupType), ttTypes, null, null, true);

        addRegionDropDown(regionProperty, new DropdownView(context), LocaleController.getString("Region", R.string.Region));

        final EditTextView invoiceAddressEditText = new EditTextView(context);
        invoiceAddressEditText.setLines(3);

        // Handed to initGeo. When the geo field yields an address, the invoice view and the entity
        // value are both overwritten with it and the invoice field's error mark is cleared, so the
        // invoice address follows every geo lookup.
        final Consumer<String> addressUpdateListener = (address) -> {
            invoiceAddressEditText.setValue(address);
            invoiceAddressEditText.setError(false);
            getEntity().setValue(invoiceAddressProperty, address);
        };

        initGeo(
            realAddressProperty,
            latitudeProperty,
            longitudeProperty,
            serviceZoneProperty,
            LocaleController.getString("RealAddress", R.string.RealAddress),
            LocaleController.getString("AutomaticaServiceZone", R.string.AutomaticaServiceZone),
            new GeoEditTextView(context),
            addressUpdateListener
        );

        addInvoiceAddressEditText(
            realAddressProperty,
            invoiceAddressProperty,
            invoiceAddressEditText
        );

        // The KPP row is added only for a client with a non-empty KPP, and the client's KPP is
        // copied in only if the entity has none yet. With no client the row is not shown at all.
        if (client != null && !client.getKpp().isEmpty()) {
            if (getEntity().getValue(kppProperty).isEmpty()) {
                getEntity().setValue(kppProperty, client.getKpp());
            }

            addKpp(kppProperty);
        }

        addTimeRange(workHoursProperty, new TimeRangeView(context), LocaleController.getString("AutomaticaWorkingHours", R.string.AutomaticaWorkingHours));
        addTimeRange(acceptanceHoursProperty, new TimeRangeView(context), LocaleController.getString("AutomaticaAcceptanceHours", R.string.AutomaticaAcceptanceHours));
        addTimeRange(lunchHoursProperty, new TimeRangeView(context), LocaleController.getString("AutomaticaLunchHours", R.string.AutomaticaLunchHours));

        EditTextView contactPersonEditText = new EditTextView(context);
        contactPersonEditText.setCapitalize(true);
        addEditText(contactPersonProperty, contactPersonEditText, LocaleController.getString("AutomaticaContactPerson", R.string.AutomaticaContactPerson));

        EditTextView contactPhoneEditText = new EditTextView(context);
        // Only digits, spaces and parentheses are accepted; the mask then groups the digits as 1,
        // 3, 3, 2 and 2, eleven in total.
        contactPhoneEditText.setNumeric(true, "0123456789 ()");
        contactPhoneEditText.setMask("[0] ([000]) [000] [00] [00]", null);
        addEditText(contactPhoneProperty, contactPhoneEditText, LocaleController.getString("AutomaticaContactPhone", R.string.AutomaticaContactPhone));

        addBoolean(seasonProperty, new BooleanView(context));

        final EditTextView specialtyEditText = new EditTextView(context);
        addEditText(specialtyProperty, specialtyEditText, LocaleController.getString("AutomaticaStoreSpecialty", R.string.AutomaticaStoreSpecialty));

        final Property subjectCodeProperty = staticData.getClientProperty("subject_code");
        final FindEditTextView subjectCodeEditText = new FindEditTextView(context);
        subjectCodeEditText.setMercuryMask();

        // The subject code lookup needs an INN: it comes from the client when there is one,
        // otherwise from the entity's client.inn field.
        final String inn;

        if (client != null) {
            inn = client.getInn();
        } else if (entity != null) {
            Field innField = entity.getField("client", "inn");
            inn = innField != null ? innField.value : null;
        } else {
            inn = null;
        }

        // A missing INN aborts view creation with an exception instead of building a subject code
        // field that has nothing to search by.
        if (inn == null) {
            throw new IllegalStateException("Невозможно получить ИНН для поиска кода хоз. субъекта.");
        }

        // subjectCodeValueChangeListener is passed by its current value, so setting it after this
        // point never reaches the field.
        addSubjectCodeEditText(subjectCodeProperty, subjectCodeEditText, inn, null, subjectCodeValueChangeListener, false);

        FindEditTextView supervisedObjectCodeEditText = new FindEditTextView(context);
        supervisedObjectCodeEditText.setMercuryMask();
        addSupervisedObjectFindEditText(supervisedCodeProperty, supervisedAddressProperty, supervisedObjectCodeEditText, subjectCodeEditText);
        addVisitDays(visitDaysProperty);
        addOfdEmail(context, ofdEmailProperty);
        addOfdPhone(context, ofdPhoneProperty);
        addComment();

        // The shadow is 3 units tall and raised 66 units from the bottom so it sits just above the
        // button bar added next; a change to the bar's height needs a matching change to this
        // margin.
        View shadowView = new View(context);
        shadowView.setBackgroundResource(R.drawable.header_shadow_reverse);
        frameLayout.addView(shadowView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3, Gravity.START | Gravity.BOTTOM, 0, 0, 0, 66));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
        frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM, 0, 0, 0, 0));

        actionButton = new Button(context);
        // Drafts get the save label and tickets the send label. Only the pipeline matching the
        // entity type is attached below, and neither is attached for any other entity type.
        actionButton.setText(entity instanceof CreateStore ? R.string.AutomaticaSave : R.string.AutomaticaSend);
        ViewUtils.applyAutomaticaButtonStyle(actionButton);
        linearLayout.addView(actionButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 16, 7, 16, 8));

        if (entity instanceof CreateStore) {
            final CreateStore store = (CreateStore) entity;
            // Each click hides the keyboard and runs validate(), a Single of a validity flag and
            // an optional comment error. A valid draft is broadcast as storeAdded and the screen
            // closes; nothing is sent to the server on this path.
            Disposable clickDisposable = RxView.clicks(actionButton)
                .doOnNext(unit -> AndroidUtilities.hideKeyboard(actionButton))
                .flatMapSingle(unit -> validate())
                .subscribe(result -> {
                        final boolean isValid = result.first;
                        final String commentError = result.second;

                        dismissCurrentDialig();
                        Log.d(TAG, String.format("Is valid: %s, %s", isValid, commentError));

                        if (isValid) {
                            NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.storeAdded, store);
                            Toast.makeText(getParentActivity(), "Торговая точка сохранена", Toast.LENGTH_LONG).show();
                            finishFragment();
                        } else {
                            // A null or empty comment error falls back to the generic text asking
                            // the user to correct the form.
                            String errorMessage = commentError == null || commentError.isEmpty() ? LocaleController.getString("FixFormErrors", R.string.FixFormErrors) : commentError;

                            Dialogs.showMessageAlert(
                                this,
                                LocaleController.getString("Attention", R.string.Attention),
                                errorMessage
                            );
                        }
                    },
                    throwable -> {
                        // Errors are logged and reported to Rollbar. After this handler runs the
                        // subscription has ended, so further clicks are not handled.
                        Log.e(TAG, "An error occurred while saving store:", throwable);
                        Rollbar.instance().error(throwable, "Ошибка сохранения торговой точки.");
                    }
                );

            // Kept in compositeDisposable so it can be disposed together with the screen's other
            // subscriptions.
            compositeDisposable.add(clickDisposable);
        }

        if (entity instanceof CreateStoreTicket) {
            final CreateStoreTicket ticket = (CreateStoreTicket) entity;
            // A click shows a progress dialog and hides the keyboard, then validation and, for a
            // valid form, the network request follow. Every outcome reaches the subscriber as a
            // Pair of a sent flag and a message.
            Disposable clickDisposable = RxView.clicks(actionButton)
                .doOnNext(clicks -> {
                    Dialogs.showProgressAlert(this);
                    AndroidUtilities.hideKeyboard(actionButton);
                })
                .flatMapSingle(unit -> validate())
                .flatMapSingle(result -> {
                    final boolean isValid = result.first;
                    Log.d(TAG, String.format("Is valid: %s", isValid));

                    if (isValid) {
                        Single<Boolean> request;

                        // Example: opened through the ticket-id constructor with ticketId 42, the
                        // ticket goes through fixTicket for 42. From the other constructors
                        // needFixTicketId is 0, so createTicket is used.
                        if (needFixTicketId > 0) {
                            request = AutomaticaRepository.fixTicket(context, sessionKey, needFixTicketId, ticket);
                        } else {
                            request = AutomaticaRepository.createTicket(context, sessionKey, ticket);
                        }

                        // A completed request becomes the pair (server result, validation
                        // comment), so a false result from the server also ends in the alert
                        // branch.
                        return request
                            .map(ticketSent -> Pair.create(ticketSent, result.second))
                            .onErrorReturn(throwable -> {
                                Log.e(TAG, "An error occurred while sending ticket:", throwable);

                                String errorMessage;

                                if (throwable instanceof NetworkError) {
                                    errorMessage = LocaleController.getString("ConnectionProblems", R.string.ConnectionProblems);
                                } else {
                                    errorMessage = LocaleController.getString("AutomaticaTicketSendError", R.string.AutomaticaTicketSendError);
                                }

                                Map<String, Object> data = new HashMap<>();
                                // Rollbar receives the id of the ticket being resent, or "new" for
                                // a fresh ticket.
                                data.put("ticket_id", needFixTicketId > 0 ? String.valueOf(needFixTicketId) : "new");
                                Rollbar.instance().error(throwable, data, "Ошибка отправки заявки.");
                                return Pair.create(false, errorMessage);
                            });
                    }

                    // An invalid form passes its validation pair through unchanged, so the
                    // subscriber sees false and shows that pair's message.
                    return Single.just(result);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                        final boolean isSent = result.first;
                        // Closes the progress dialog from the click step on both outcomes.
                        dismissCurrentDialig();

                        Log.d(TAG, String.format("Is sent: %s", isSent));

                        if (isSent) {
                            showSendSuccessAlert();
                            // Posts needReloadTickets for the current account before the screen
                            // closes.
                            NotificationCenter.getInstance(getCurrentAccount()).postNotificationName(NotificationCenter.needReloadTickets);
                            finishFragment();
                        } else {
                            Dialogs.showMessageAlert(
                                this,
                                LocaleController.getString("Attention", R.string.Attention),
                                result.second
                            );
                        }
                    },
                    throwable -> {
                        // Reached only for errors not converted above, such as one raised by
                        // validate(). The progress dialog is closed, a generic error is shown and
                        // reported, and the subscription ends, so the button stops reacting.
                        dismissCurrentDialig();
                        Log.e(TAG, "An error occurred while clicking send ticket:", throwable);

                        Dialogs.showMessageAlert(
                            this,
                            R.string.AutomaticaError,
                            R.string.AutomaticaUnknownError
                        );

                        Rollbar.instance().error(throwable, "Неизвестная ошибка отправки заявки создания ТТ.");
                    });

            compositeDisposable.add(clickDisposable);
        }

        return fragmentView;
    }

    /**
     * Must be called before createView, because the listener is read only once, when the subject
     * code field is built.
     */
    public void setSubjectCodeValueChangeListener(EntityActivity.OnSubjectCodeValueChangeListener subjectCodeValueChangeListener) {
        this.subjectCodeValueChangeListener = subjectCodeValueChangeListener;
    }
}
