/*
 * Builds and runs the form for a new client ticket. It fills default values into the ticket's
 * properties, lays out the editors and the photo and store sections, and wires the save and send
 * buttons through RxJava click streams. Stores come back through the storeAdded notification and
 * are merged into the ticket's store list, then the store rows are rebuilt. Sending runs the
 * parent validation plus store and photo checks, then creates a new ticket or fixes an existing
 * one depending on needFixTicketId, and removes the source draft once sent. Store-row
 * subscriptions live in their own composite so each rebuild can reset them; all other
 * subscriptions go into the inherited compositeDisposable.
 */
package com.quavivia.unilever.activity;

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
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.AutomaticaDraft;
import com.quavivia.unilever.data.model.automatica.ClientTicket;
import com.quavivia.unilever.data.model.automatica.CreateClientTicket;
import com.quavivia.unilever.data.model.automatica.CreateStore;
import com.quavivia.unilever.data.model.automatica.Dictionary;
import com.quavivia.unilever.data.model.automatica.FormEntity;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.util.DateTime;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.ViewUtils;
import com.quavivia.unilever.view.ClientShortView;
import com.quavivia.unilever.view.DropdownView;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.FindEditTextView;
import com.quavivia.unilever.view.RemovableTextView;
import com.quavivia.unilever.view.SectionView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.LayoutHelper;

/**
 * One form serves three modes: plain creation, fixing an existing ticket (needFixTicketId
 * non-zero) and continuing a saved draft (draft non-null). The mode decides which buttons appear
 * and which repository call sends the ticket.
 */
public class CreateClientActivity extends ClientEntityActivity implements NotificationCenter.NotificationCenterDelegate {

    public static final String TAG = "CreateClientActivity";

    private Button saveButton;
    private Button sendButton;
    private LinearLayout storesContainer;
    /**
     * Holds only the click and remove subscriptions of the store rows currently shown. initStores
     * clears it before rebuilding, and onFragmentDestroy disposes it.
     */
    private final CompositeDisposable storesCompositeDisposable = new CompositeDisposable();
    private CreateClientTicket ticket;
    /**
     * Zero means a new ticket. A positive id switches sending to fixTicket and hides the add-store
     * and save buttons.
     */
    private long needFixTicketId;
    /**
     * Set when the form was opened from a saved draft. Saving then updates this draft instead of
     * creating a new one, and a successful send removes it.
     */
    private AutomaticaDraft draft;
    /**
     * Kept as a field because the subject-code listeners attached to store screens write into it;
     * those listeners are created later, inside click handlers.
     */
    private Property subjectCodeProperty;

    public CreateClientActivity(Bundle args, CreateClientTicket ticket) {
        super(args);
        this.ticket = ticket;
    }
    /**
     * Fix mode: chains to the two-argument constructor first, so the ticket is set before the id.
     */
    public CreateClientActivity(Bundle args, CreateClientTicket ticket, long needFixTicketId) {
        this(args, ticket);
        this.needFixTicketId = needFixTicketId;
    }

    /**
     * Draft mode: needFixTicketId stays 0, so the save button can still appear.
     */
    public CreateClientActivity(Bundle args, CreateClientTicket ticket, AutomaticaDraft draft) {
        this(args, ticket);
        this.draft = draft;
    }

    @Override
    protected String getActionBarTitle() {
        return LocaleController.getString("CreateClientTitle", R.string.CreateClientTitle);
    }

    @Override
    protected FormEntity getEntity() {
        return ticket;
    }

    @Override
    public boolean onFragmentCreate() {
        // Registered before super so that store results posted while the fragment is alive reach
        // didReceivedNotification; onFragmentDestroy removes the observer again.
        NotificationCenter.getInstance(UserConfig.selectedAccount).addObserver(this, NotificationCenter.storeAdded);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Uses dispose rather than clear because no store rows are rebuilt after destruction.
        storesCompositeDisposable.dispose();
        NotificationCenter.getInstance(UserConfig.selectedAccount).removeObserver(this, NotificationCenter.storeAdded);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.storeAdded) {
            // args[0] is cast directly, so a storeAdded sender must post a CreateStore; a null
            // store is ignored.
            CreateStore store = (CreateStore) args[0];
            if (store != null) {
                createOrUpdateStore(store);
            }
        }
        // Every notification, storeAdded included, is still passed on to the parent.
        super.didReceivedNotification(id, account, args);
    }

    @Override
    public View createView(Context context) {
        super.createView(context);

        FrameLayout fragmentView = (FrameLayout) this.fragmentView;

        ClientShortView view = new ClientShortView(context);
        view.setClient(ticket);
        rootLayout.addView(view);
        addSectionView(new SectionView(context), LocaleController.getString("LegalInfo", R.string.LegalInfo));

        // The defaults below are written only when the current value is empty, so values restored
        // from a draft or from a ticket being fixed are kept. The brief report link is the
        // exception: it is regenerated on every createView.
        Property trustReportProperty = staticData.getClientProperty("trust_report");
        String trustReport = getEntity().getValue(trustReportProperty);
        if (trustReport.isEmpty()) {
            getEntity().setValue(trustReportProperty, ticket.getTrustReport());
        }
        Property briefReportProperty = staticData.getClientProperty("brief_report");
        getEntity().setValue(briefReportProperty, ticket.generateBriefReportPdfLink(
                staticData.settings.kontur.key));
        Property clientNameProperty = staticData.getClientProperty("name");

        Property activityTypeProperty = staticData.getClientProperty("activity_type");
        Property opfProperty = staticData.getClientProperty("opf");
        String opf = getEntity().getValue(opfProperty);
        if (opf.isEmpty()) {
            // Picks the opf default from isIp: true gives "PhysicalPerson", false gives
            // "LegalEntity".
            String value = ticket.isIp() ? "PhysicalPerson" : "LegalEntity";
            getEntity().setValue(opfProperty, value);
        }
        Property clientMatrixProperty = staticData.getClientProperty("client_matrix");

        Property paymentTypeProperty = staticData.getClientProperty("payment_type");
        subjectCodeProperty = staticData.getClientProperty("subject_code");
        Property bikProperty = staticData.getClientProperty("bik");
        Property accountNumberProperty = staticData.getClientProperty("account_number");
        Property delayDaysProperty = staticData.getClientProperty("delay_days");
        Property contractNumberProperty = staticData.getClientProperty("contract_number");
        String contractNumber = getEntity().getValue(contractNumberProperty);
        if (contractNumber.isEmpty()) {
            // A generated contract number is written back at once, so it is saved and sent with
            // the ticket like a typed value.
            contractNumber = staticData.generateContractNumber();
            getEntity().setValue(contractNumberProperty, contractNumber);
        }
        Property contractBeginProperty = staticData.getClientProperty("contract_begin");
        String contractBegin = getEntity().getValue(contractBeginProperty);
        if (contractBegin.isEmpty()) {
            getEntity().setValue(contractBeginProperty, DateTime.today());
        }
        Property contractEndProperty = staticData.getClientProperty("contract_end");
        String contractEnd = getEntity().getValue(contractEndProperty);
        if (contractEnd.isEmpty()) {
            // Starts from the current date and only changes the month and day, so the default
            // contract end is the last day of the current year.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DAY_OF_MONTH, 31);
            getEntity().setValue(contractEndProperty, DateTime.date(calendar));
        }

        EditTextView clientNameView = new EditTextView(context);
        clientNameView.setNumeric(false);
        clientNameView.setCapitalize(true);
        // Client name input is capitalized, free text and capped at 25 characters.
        clientNameView.setMaxLength(25);
        addEditText(clientNameProperty, clientNameView, clientNameProperty.name);

        // Only when isIp is true: a single field edits the street and mirrors every change into
        // the legal address (see addStreetEditText).
        if (ticket.isIp()) {
            Property legalAddressProperty = staticData.getClientProperty("legal_address");
            Property streetProperty = staticData.getClientProperty("street");
            EditTextView locationView = new EditTextView(context);
            locationView.setCapitalize(true);
            addStreetEditText(legalAddressProperty, streetProperty, locationView);
        }

        DropdownView activityTypeView = new DropdownView(context);
        addDropDown(activityTypeProperty, activityTypeView, LocaleController.getString("ActivityType", R.string.ActivityType));

        DropdownView paymentTypeView = new DropdownView(context);
        addDropDown(paymentTypeProperty, paymentTypeView, LocaleController.getString("PaymentType", R.string.PaymentType));

        FindEditTextView mercuryView = new FindEditTextView(context);
        mercuryView.setMercuryMask();

        EditTextView bikView = new EditTextView(context);
        // Numeric with a fixed digit mask; the same applies to the account number below.
        bikView.setNumeric(true);
        bikView.setMask("[000000000]", null);
        addEditText(bikProperty, bikView, LocaleController.getString("BikNumber", R.string.BikNumber));

        EditTextView accountNumberView = new EditTextView(context);
        accountNumberView.setNumeric(true);
        accountNumberView.setMask("[00000000000000000000]", null);
        addEditText(accountNumberProperty, accountNumberView, LocaleController.getString("AccountNumber", R.string.AccountNumber));

        DropdownView delayDaysNumberView = new DropdownView(context);
        addDropDown(delayDaysProperty, delayDaysNumberView, LocaleController.getString("DelayDaysNumber", R.string.DelayDaysNumber));

        EditTextView contractBeginDayView = new EditTextView(context);
        addDate(contractBeginProperty, contractBeginDayView, LocaleController.getString("ContractBeginDay", R.string.ContractBeginDay));
        EditTextView contractEndDayView = new EditTextView(context);
        addDate(contractEndProperty, contractEndDayView, LocaleController.getString("ContractEndDay", R.string.ContractEndDay));
        EditTextView contractNumberView = new EditTextView(context);
        addEditText(contractNumberProperty, contractNumberView, LocaleController.getString("ContractNumber", R.string.ContractNumber));

        // The client matrix list comes straight from the dictionary and uses the parent's full
        // addDropDown, bypassing this class's delay-days override.
        List<Dictionary.Item> items = staticData.getDictionaryItems(clientMatrixProperty);
        DropdownView clientMatrixView = new DropdownView(context);
        addDropDown(clientMatrixProperty, clientMatrixView, items, null, null, true, null);

        addSectionView(new SectionView(context), LocaleController.getString("AttachedPhotos", R.string.AttachedPhotos));
        photosContainer = new LinearLayout(context);
        photosContainer.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(photosContainer);
        // initPhotos runs only after photosContainer is created and attached, because it fills
        // that container.
        initPhotos();

        addButtonView(LocaleController.getString("AutomaticaAttachPhoto", R.string.AutomaticaAttachPhoto), (v) -> openCamera());

        addSectionView(new SectionView(context), LocaleController.getString("AutomaticaStores", R.string.AutomaticaStores));

        // storesContainer must exist before initStores, which clears and refills it.
        // createOrUpdateStore also rebuilds rows through initStores.
        storesContainer = new LinearLayout(context);
        storesContainer.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(storesContainer);

        initStores();

        // Adding stores is offered only for a new ticket, not in fix mode.
        if(needFixTicketId==0) {
            addButtonView(LocaleController.getString("AddStore", R.string.AddStore), (v) -> {
                CreateStore store = new CreateStore(staticData.properties);
                CreateStoreActivity createStoreActivity = new CreateStoreActivity(arguments, ticket, store);
                // A subject code changed on the store screen is copied into the client's
                // subject_code value.
                createStoreActivity.setSubjectCodeValueChangeListener((newValue) -> {
                    getEntity().updateValue(subjectCodeProperty, newValue);
                });
                presentFragment(createStoreActivity);
            });
        }

        addComment();

        View shadow = new View(context);
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        // The shadow is 3 dp high and sits 66 dp above the bottom, so it lies just over the footer
        // that holds the buttons.
        fragmentView.addView(shadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3.0f, Gravity.BOTTOM | Gravity.START, 0, 0, 0, 66));

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
        fragmentView.addView(footer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START, 0, 0, 0, 0));

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        footer.addView(buttonsLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 8, 7, 8, 8));

        // Weight 1 with equal 8 dp side margins makes the save and send buttons share the row's
        // width evenly.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT,
                1);

        int px = AndroidUtilities.dp(8.0f);
        params.setMargins(px, 0, px, 0);

        // Save is shown only for an unsent ticket: the status is null, empty or "draft", the
        // action is "create", and the form is not in fix mode.
        if ((ticket.getStatus()==null || ticket.getStatus().isEmpty()
                || ticket.getStatus().equalsIgnoreCase("draft")) &&
                getEntity().getAction().equalsIgnoreCase("create") &&
                needFixTicketId==0) {
            saveButton = new Button(context);
            saveButton.setText(R.string.AutomaticaSave);
            ViewUtils.applyAutomaticaButtonStyle(saveButton);
            buttonsLayout.addView(saveButton, params);
            // Each click saves a new draft when none exists and otherwise updates the draft the
            // form came from. On success the entity's updated flag is reset and a "draft saved"
            // alert is shown.
            Disposable disposable = RxView.clicks(saveButton).flatMapSingle((v) -> {
                if (draft == null) {
                    return AutomaticaRepository.saveDraft(ticket);
                } else {
                    return AutomaticaRepository.updateDraft(draft, ticket);
                }
            }).subscribe((isSaved) -> {
                dismissCurrentDialig();
                if (isSaved) {
                    Log.d(TAG, "ticket successfully saved");
                    getEntity().setIsUpdated(false);
                    Dialogs.showMessageAlert(this, R.string.Attention, R.string.DraftSaved);
                } else {
                    Log.w(TAG, "ticket not saved");
                }
            }, (e) -> {
                dismissCurrentDialig();
                Log.e(TAG, "An error occurred while clicking save ticket:", e);
                Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
                Rollbar.instance().error(e, "Неизвестная ошибка сохранения заявки.");
            });
            compositeDisposable.add(disposable);
        }

        sendButton = new Button(context);
        sendButton.setText(R.string.AutomaticaSend);
        ViewUtils.applyAutomaticaButtonStyle(sendButton);
        buttonsLayout.addView(sendButton, params);

        // The send pipeline runs per click: show progress and hide the keyboard, validate, send
        // only if valid, remove the draft if sent, then report on the main thread.
        Disposable disposable = RxView.clicks(sendButton)
            .doOnNext((v) -> {
                Dialogs.showProgressAlert(this);
                AndroidUtilities.hideKeyboard(sendButton);
            })
            .flatMapSingle((v) -> validate())
            .flatMapSingle((validationResult) -> {
                boolean isValid = validationResult.first;
                Log.d(TAG, String.format("Is valid: %s", isValid));
                if (isValid) {
                    // Negative ids are treated as 0 here, which marks the ticket as "new" in the
                    // Rollbar report below.
                    long ticketId = needFixTicketId>0?needFixTicketId:0;
                    Single<Boolean> authAndSendTicketSingle = needFixTicketId>0?
                            AutomaticaRepository.fixTicket(context, sessionKey, ticketId, ticket):
                            AutomaticaRepository.createTicket(context, sessionKey, ticket);
                    // Send failures become a (false, message) pair instead of an error, so a
                    // failed send does not end the click stream and the user can try again. A
                    // NetworkError gets the connection message; any other error gets the generic
                    // send error.
                    return authAndSendTicketSingle
                            .map((isSent) -> Pair.create(isSent, validationResult.second))
                            .onErrorReturn((e) -> {
                                Log.e(TAG, "An error occurred while sending ticket:", e);
                                String message = e instanceof NetworkError
                                        ? LocaleController.getString("ConnectionProblems", R.string.ConnectionProblems)
                                        : LocaleController.getString("AutomaticaTicketSendError", R.string.AutomaticaTicketSendError);
                                Map<String, Object> rollbarParams = new HashMap<>();
                                rollbarParams.put("ticket_id", ticketId > 0 ? String.valueOf(ticketId) : "new");
                                Rollbar.instance().error(e, rollbarParams, "Ошибка отправки заявки.");
                                return Pair.create(false, message);
                            });
                } else {
                    // An invalid form skips sending; its pair carries the validation message shown
                    // later.
                    return Single.just(validationResult);
                }
            }).flatMapSingle((sendTicketResult) -> {
                boolean isSent = sendTicketResult.first;

                // A sent ticket no longer needs its draft; a failed removal keeps the send result
                if (isSent && draft != null) {
                    return AutomaticaRepository.removeDraft(draft.id)
                            .map((isRemoved) -> sendTicketResult)
                            .onErrorReturn((e) -> {
                                Log.e(TAG, "An error occurred while removing sent draft:", e);
                                Rollbar.instance().error(e, "Ошибка удаления черновика после успешной отправки заявки.");
                                return sendTicketResult;
                            });
                } else {
                    return Single.just(sendTicketResult);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((result) -> {
                boolean isSent = result.first;
                dismissCurrentDialig();
                Log.d(TAG, String.format("Is sent: %s", isSent));
                if (isSent) {
                    showSendSuccessAlert();
                    // After a successful send, a fresh contract number is stored under
                    // "automatica_contract_number".
                    SharedPreferences prefs = MessagesController.getMainSettings(UserConfig.selectedAccount);
                    prefs.edit().putString("automatica_contract_number",
                            staticData.generateContractNumber()).apply();
                    // Tells ticket lists to reload so that the new or fixed ticket appears there.
                    NotificationCenter.getInstance(getCurrentAccount()).postNotificationName(
                            NotificationCenter.needReloadTickets);
                    finishFragment();
                } else {
                    // result.second is either the validation message or the send error message
                    // produced above.
                    Dialogs.showMessageAlert(this, LocaleController.getString("Attention", R.string.Attention), result.second);
                }
            }, (e) -> {
                dismissCurrentDialig();
                Log.e(TAG, "An error occurred while clicking send ticket:", e);
                Dialogs.showMessageAlert(this, R.string.AutomaticaError, R.string.AutomaticaUnknownError);
                Rollbar.instance().error(e, "Неизвестная ошибка отправки заявки.");
            });
        compositeDisposable.add(disposable);

        return fragmentView;
    }

    protected void addStreetEditText(Property legalAddressProperty, Property streetProperty, EditTextView view) {
        view.setTitle(streetProperty.name, streetProperty.canBeEmpty);
        // The field starts from the street value only. The legal address is overwritten from it on
        // the first change.
        String value = getEntity().getValue(streetProperty);
        view.setValue(value);
        view.setHelp(streetProperty.hint);
        Disposable disposable = view.getValueChanges().subscribe(charSequence -> {
           getEntity().updateValue(streetProperty, charSequence.toString());
           getEntity().updateValue(legalAddressProperty, charSequence.toString());
        }, e -> {
           Log.e(TAG, "An error occurred while typing:", e);
        });
        compositeDisposable.add(disposable);
        rootLayout.addView(view);
        // Only the street property is registered in entities, paired with this view.
        entities.add(Pair.create(streetProperty, view));
    }

    private void createOrUpdateStore(CreateStore createStore) {
        // Store results that arrive while the fragment has no parent activity are dropped, because
        // the rebuilt rows need that activity as their context.
        if (getParentActivity() == null) {
            return;
        }

        // Finds the first store with the same id, or -1 if there is none. For example, with store
        // ids [5, 7, 9] and an incoming id of 7, index 1 is found.
        int indexOfStoreToDelete = Observable.range(0, ticket.getStores().size())
                .filter((i) -> ticket.getStores().get(i).getId() == createStore.getId())
                .blockingFirst(-1);

        if (indexOfStoreToDelete > -1) {
            ticket.getStores().remove(indexOfStoreToDelete);
        }

        // A replaced store is appended at the end, so the example list becomes [5, 9, 7]. An
        // unknown id simply adds a store.
        ticket.getStores().add(createStore);
        getEntity().setIsUpdated(true);

        initStores();
    }

    private void initStores() {
        // Rows and their subscriptions are rebuilt from scratch on each call, so old rows never
        // keep handlers that point at stale stores.
        storesContainer.removeAllViews();
        storesCompositeDisposable.clear();
        for (CreateStore store : ticket.getStores()) {
            RemovableTextView storeView = new RemovableTextView(getParentActivity());
            storeView.setTitle(store.getValue("name"));
            // Only stores whose action is "create" can be removed from the list; other stores can
            // still be opened.
            storeView.setAllowRemove(store.getAction().equalsIgnoreCase("create"));
            Disposable disposable = storeView.clicks().subscribe((e) -> {
                CreateStoreActivity createStoreActivity = new CreateStoreActivity(arguments, ticket, store);
                createStoreActivity.setSubjectCodeValueChangeListener((newValue) -> {
                    getEntity().updateValue(subjectCodeProperty, newValue);
                });
                presentFragment(createStoreActivity);
            });

            Disposable removeDisposable = storeView
                .removeClicks()
                .flatMapSingle((e) -> Dialogs.showConfirmationDialog(this,
                        LocaleController.getString("Deletion", R.string.Deletion),
                        LocaleController.getString("StoreRemoveConfirmation", R.string.StoreRemoveConfirmation)))
                .subscribe((isConfirmed) -> {
                    if (isConfirmed) {
                        // Removes the row's own store object from the list, then rebuilds all
                        // rows.
                        ticket.getStores().remove(store);
                        initStores();
                    }
                });
            storesCompositeDisposable.addAll(disposable, removeDisposable);
            storesContainer.addView(storeView);
        }
    }

    @Override
    protected Single<Pair<Boolean, String>> validate() {
        // The checks run in order and only while the result is still valid, so the first failure's
        // message wins. For example, with no stores and no photos the message asks for a store,
        // not a photo.
        return super.validate()
             .map((validationResult) -> validationResult.first && ticket.getStores().isEmpty()
                     ? Pair.create(false, LocaleController.getString("OneStoreRequired", R.string.OneStoreRequired))
                     : validationResult)
             .map((validationResult) -> validationResult.first && ticket.photos.isEmpty()
                     ? Pair.create(false, LocaleController.getString("OnePhotoRequired", R.string.OnePhotoRequired))
                     : validationResult);
    }

    protected void addDropDown(Property p, DropdownView dropdownView, String title) {
        List<Dictionary.Item> data;
        // Delay days are offered as a fixed range 0..14 instead of a dictionary
        if (p.codeName.equals("delay_days")) {
            // Each item's id and label are the same number, so the selected item.id is the day
            // count itself.
            data = Observable.rangeLong(0, 15).map((i) -> Dictionary.Item.create(i, i.toString())).toList().blockingGet();
        } else {
            data = staticData.getDictionaryItems(p);
        }
        ClientTicket entity = (ClientTicket) getEntity();
        // On each delay-days selection, calculateOperator runs on the chosen day count; a result
        // of 0 shows an attention alert. Other dropdowns get no selection action.
        super.addDropDown(p, dropdownView, title, data, (item) -> {
            if (p.codeName.equalsIgnoreCase("delay_days")) {
                int operatorCode = entity.calculateOperator(item.id);
                if (operatorCode == 0) {
                    Dialogs.showMessageAlert(this, LocaleController.getString("Attention", R.string.Attention), LocaleController.getString("AutomaticaTicketToRup", R.string.AutomaticaTicketToRup));
                }
            }
        }, null, true);
    }
}
