/*
 * Builds and runs an editable form for one entity: subclasses supply the entity and the action bar
 * title, and after createView they call the add helpers to put rows into a vertical layout inside
 * a scroll view. Each helper binds a view to a Property, seeds the view from the entity and writes
 * user changes back through updateValue, and most rows are recorded in entities so validate can
 * walk them later. Session key and static data are read from the fragment arguments in
 * onFragmentCreate, and the static data supplies the Mercury settings used by the subject-code
 * lookup. Every Rx subscription goes into one CompositeDisposable that is disposed when the
 * fragment is destroyed.
 */
package com.quavivia.unilever.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.Dictionary;
import com.quavivia.unilever.data.model.automatica.FormEntity;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.model.automatica.Ticket;
import com.quavivia.unilever.data.model.mercury.MercuryEntity;
import com.quavivia.unilever.data.repository.MercuryRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.Triple;
import com.quavivia.unilever.view.BooleanView;
import com.quavivia.unilever.view.DropdownView;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.FindEditTextView;
import com.quavivia.unilever.view.ValidatedView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public abstract class EntityActivity extends BaseFragment {
    public static final String TAG = "EntityActivity";

    /**
     * Holds every subscription the helpers and the back-button dialog create; disposing it once in
     * onFragmentDestroy stops view listeners from writing into the entity after the screen is
     * gone.
     */
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Rows checked by validate, in the order they were added; addComment never adds here, and
     * addSubjectCodeEditText adds only when registerChangeHandler is true.
     */
    protected final List<Pair<Property, ValidatedView>> entities = new ArrayList<>();

    protected String sessionKey;
    protected Static staticData;
    /**
     * Stays null until createView runs, and every add helper appends to it, so subclasses must
     * call the helpers only after createView.
     */
    protected LinearLayout rootLayout;

    public EntityActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        sessionKey = arguments.getString("session_key");
        // The static data arrives as an encoded string argument; findMercuryEntity later reads
        // staticData.settings.mercury from it, so that lookup needs this argument to be present.
        staticData = Static.decode(arguments.getString("static_data"));
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposing first cuts the view and dialog listeners before the base class tears the
        // fragment down.
        compositeDisposable.dispose();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(getActionBarTitle());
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
                // Only id -1 is handled: it leaves the screen directly, or first asks for
                // confirmation when the entity reports unsaved updates.
                if (id == -1) {
                    if (getEntity().isUpdated()) {
                        Disposable disposable = Dialogs.showConfirmationDialog(
                                EntityActivity.this,
                                LocaleController.getString("Attention", R.string.Attention),
                                LocaleController.getString("FinishConfirmation", R.string.FinishConfirmation)
                        ).subscribe(confirmed -> {
                            if (confirmed) {
                                finishFragment();
                            }
                        });
                        // The confirmation subscription is tracked so it is dropped if the
                        // fragment is destroyed while the dialog is open.
                        compositeDisposable.add(disposable);
                    } else {
                        finishFragment();
                    }
                }
            }
        });

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        // Making the container focusable in touch mode lets the container itself take focus.
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);

        frameLayout.addView(actionBar);

        ScrollView scrollView = new ScrollView(context);
        // The 66 bottom margin leaves a strip below the scroll view that the form content never
        // covers.
        frameLayout.addView(scrollView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.START,
                0, 0, 0, 66
        ));

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rootLayout);

        return fragmentView;
    }

    protected abstract FormEntity getEntity();

    protected abstract String getActionBarTitle();

    /**
     * Runs lazily when subscribed and checks every row without stopping at the first failure, so
     * each bad field gets its own setCustomError message. The result is (true, "") when all rows
     * pass, or (false, the FixFormErrors text) when any fails; for example, a required field that
     * is empty plus a valid phone number gives (false, message) with only the first field marked.
     */
    protected Single<Pair<Boolean, String>> validate() {
        return Single.fromCallable(() -> {
            boolean validated = true;
            for (Pair<Property, ValidatedView> record : entities) {
                String value = getEntity().getValue(record.first);
                // Check empty value
                if (!record.first.canBeEmpty && (value == null || value.isEmpty())) {
                    record.second.setCustomError(LocaleController.getString("FieldRequired", R.string.FieldRequired));
                    validated = false;
                }
                // Format and length are checked only for non-empty text, because the empty case is
                // already handled by the required-field check above.
                if (record.second instanceof EditTextView && value != null && !value.isEmpty()) {
                    Property property = record.first;
                    EditTextView editTextView = (EditTextView) record.second;
                    if (property.codeName.equalsIgnoreCase("contact_phone")) {
                        // A phone number is judged only after the user has edited it, so a value
                        // preloaded from the entity is not flagged while the view is still
                        // pristine.
                        if (!editTextView.isPristine() && !editTextView.isValueValid(value)) {
                            record.second.setCustomError(
                                    LocaleController.getString("WrongFieldFormat", R.string.WrongFieldFormat)
                            );
                            validated = false;
                        }

                    } else {
                        // Check regex
                        if (!editTextView.isValueValid(value)) {
                            record.second.setCustomError(
                                    LocaleController.getString("WrongFieldFormat", R.string.WrongFieldFormat)
                            );
                            validated = false;
                        } else {
                            // Check max length
                            if (editTextView.getMaxLength() > -1) {
                                if (value.length() > editTextView.getMaxLength()) {
                                    record.second.setCustomError(
                                            LocaleController.getString("Min1CNameLength", R.string.Min1CNameLength)
                                    );
                                    validated = false;
                                }
                            }
                        }
                    }
                }
                // Unlike the EditTextView branch, this check runs even when the value is null or
                // empty, so isValidValue receives the raw value as stored in the entity.
                if (record.second instanceof FindEditTextView) {
                    FindEditTextView editText = (FindEditTextView) record.second;
                    if (!editText.isValidValue(value)) {
                        record.second.setCustomError(
                                LocaleController.getString("WrongFieldFormat", R.string.WrongFieldFormat)
                        );
                        validated = false;
                    }
                }
            }

            String message = validated ? "" : LocaleController.getString(
                    "FixFormErrors",
                    R.string.FixFormErrors
            );

            return Pair.create(validated, message);
        });
    }

    /**
     * Adds a text row: seeds it from the entity, then writes every text change back as a string,
     * so the entity always holds what is on screen.
     */
    protected void addEditText(Property property, EditTextView editTextView, String title) {
        editTextView.setTitle(title, property.canBeEmpty);
        editTextView.setValue(getEntity().getValue(property));
        editTextView.setHelp(property.hint);

        Disposable disposable = editTextView.getValueChanges()
                .subscribe(
                        value -> getEntity().updateValue(property, value.toString()),
                        error -> Log.e(TAG, "An error occurred while typing:", error)
                );

        compositeDisposable.add(disposable);
        rootLayout.addView(editTextView);
        entities.add(Pair.create(property, editTextView));
    }

    /**
     * Adds a boolean row whose entity value is stored as an integer in string form.
     */
    protected void addBoolean(Property property, BooleanView view) {
        view.setTitle(property.name, property.canBeEmpty);
        view.setHelp(property.hint);

        String value = getEntity().getValue(property);
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
            // so such values only log a warning and the view keeps its initial state.
            view.setValue(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            Log.w(TAG, String.format("Unable to cast value `%s` to int.", value));
        }

        view.setHelp(property.hint);

        // Each state change is written back as a decimal string, for example 1 becomes "1".
        Disposable disposable = view.getStateChanges()
                .map(integer -> String.format(Locale.getDefault(), "%d", integer))
                .subscribe(
                        value1 -> getEntity().updateValue(property, value1),
                        error -> Log.e(TAG, "An error occurred while checking CheckBox:", error)
                );
        compositeDisposable.add(disposable);

        rootLayout.addView(view);
        entities.add(Pair.create(property, view));
    }

    /**
     * Overload that titles the row with property.name.
     */
    protected void addDropDown(Property property, DropdownView dropdownView,
                               List<Dictionary.Item> dictionary,
                               Consumer<Dictionary.Item> changeDictionaryHandler,
                               Consumer<Dictionary.Item> choiceHandler,
                               boolean supportSaveLastState,
                               String parsedValue) {
        addDropDown(property, dropdownView, property.name,
                dictionary, changeDictionaryHandler, choiceHandler, supportSaveLastState, parsedValue);
    }

    /**
     * Overload that passes no parsedValue, so any restored selection comes from the entity.
     */
    protected void addDropDown(Property property, DropdownView dropdownView, String title,
                               List<Dictionary.Item> dictionary,
                               Consumer<Dictionary.Item> changeDictionaryHandler,
                               Consumer<Dictionary.Item> choiceHandler,
                               boolean supportSaveLastState) {
        addDropDown(property, dropdownView, title, dictionary, changeDictionaryHandler, choiceHandler,
                supportSaveLastState, null);
    }

    /**
     * Adds a dropdown row. It optionally restores a saved selection, then turns each click into a
     * dictionary choice that flows through the optional changeDictionaryHandler and then the
     * choice handler. The row is always added to entities.
     */
    protected void addDropDown(Property property, DropdownView dropdownView, String title,
                               List<Dictionary.Item> dictionary,
                               Consumer<Dictionary.Item> changeDictionaryHandler,
                               Consumer<Dictionary.Item> choiceHandler,
                               boolean supportSaveLastState,
                               String parsedValue) {
        dropdownView.setTitle(title, property.canBeEmpty);

        if (supportSaveLastState) { // Is used for views, which support store state.
            String savedValue;
            // A non-null parsedValue takes precedence over the value already stored in the entity.
            if (parsedValue == null) {
                savedValue = getEntity().getValue(property);
            } else {
                savedValue = parsedValue;
            }
            if (savedValue != null && !savedValue.isEmpty()) {
                try {
                    // The saved value must be a numeric dictionary id, and it is written back into
                    // the entity before the lookup; so an id that matches no item stays stored
                    // even though no name is shown.
                    long id = Long.parseLong(savedValue);
                    getEntity().updateValue(property, savedValue);

                    // blockingFirst throws NoSuchElementException when no item has this id, which
                    // the second catch reports; for example, saved "42" with item ids 7 and 42
                    // shows the name of item 42.
                    Dictionary.Item currentDictionaryItem = Observable.fromIterable(dictionary)
                            .filter(item -> item.id == id)
                            .blockingFirst();
                    dropdownView.setValue(currentDictionaryItem.name);
                } catch (NumberFormatException e) {
                    // A value that is not a number is logged and reported to Rollbar; the entity
                    // is left unchanged and the view shows no selection.
                    String message = String.format(Locale.getDefault(),
                            "Ошибка парсинга значения: entity=`%s`, property=`%d`, codeName=`%s`, value=`%s`",
                            getEntity().codeName(), property.id, property.codeName, savedValue);
                    Log.w(TAG, message, e);
                    Rollbar.instance().warning(e, message);
                } catch (NoSuchElementException e) {
                    String message = String.format(Locale.getDefault(),
                            "Элемент выпадающего меню не найден: entity=`%s`, property=`%d`, codeName=`%s`, value=`%s`",
                            getEntity().codeName(), property.id, property.codeName, savedValue);
                    Log.w(TAG, message, e);
                    Rollbar.instance().warning(e, message);
                }
            }
        }

        // With an empty dictionary there is nothing to pick, so each click only shows a message
        // alert.
        if (dictionary.isEmpty()) {
            Disposable disposable = dropdownView.getSpinnerClicks()
                    .subscribe(unused -> Dialogs.showMessageAlert(this, R.string.Attention, R.string.NoChoiceItems));
            compositeDisposable.add(disposable);

        } else {
            // Each click opens the item dialog and emits the chosen position; a dialog that ends
            // in error emits nothing and does not terminate the click stream, so later clicks
            // still open it.
            Observable<Integer> choices = dropdownView.getSpinnerClicks()
                    .flatMapMaybe(unused -> Dialogs.showDictionaryItemsDialog(
                            EntityActivity.this,
                            title,
                            dictionary
                    ).toMaybe().onErrorComplete());

            // Register to handle and change referenced dictionary.
            if (changeDictionaryHandler != null) {
                // doOnNext runs before the subscriber, so changeDictionaryHandler sees each pick
                // before the choice handler does.
                choices = choices.doOnNext(pos -> changeDictionaryHandler.accept(dictionary.get(pos)));
            }

            // Register to handle selected item.
            if (choiceHandler == null) {
                // Only used when no handler is given; a custom choiceHandler replaces this
                // entirely and must update the view and the entity itself.
                choiceHandler = item -> {
                    dropdownView.setValue(item.name);
                    getEntity().updateValue(property, String.valueOf(item.id));
                };
            }

            // Positions from the dialog index directly into the same dictionary list that was
            // shown.
            Disposable disposable = choices
                    .map(dictionary::get)
                    .subscribe(choiceHandler);
            compositeDisposable.add(disposable);
        }

        rootLayout.addView(dropdownView);
        entities.add(Pair.create(property, dropdownView));
    }

    /**
     * Adds an optional comment field, only when the entity is a Ticket. The text is written
     * straight to the ticket through setComment rather than updateValue, and the row is not added
     * to entities, so validate never checks it.
     */
    protected void addComment() {
        if (!(getEntity() instanceof Ticket)) {
            return;
        }

        Ticket ticket = (Ticket) getEntity();

        EditTextView editTextView = new EditTextView(getParentActivity());
        editTextView.setTitle(
                LocaleController.getString("OrderCommentary", R.string.OrderCommentary),
                true
        );

        // An existing comment is shown only for tickets whose status is "draft" in any letter
        // case; otherwise the field starts empty.
        if (ticket.getStatus() != null && ticket.getStatus().equalsIgnoreCase("draft")) {
            editTextView.setValue(ticket.getComment());
        }

        Disposable disposable = editTextView.getValueChanges()
                .map(CharSequence::toString)
                .subscribe(ticket::setComment);
        compositeDisposable.add(disposable);

        rootLayout.addView(editTextView);
    }

    protected void showSendSuccessAlert() {
        Dialogs.showMessageAlert(this, R.string.TicketSending, R.string.TicketSendingSuccess);
    }

    /**
     * Looks up the subject code for an INN and emits its id. It returns a Single that never emits
     * when there is no parent activity or a dialog is already showing, so a repeated click does
     * not start a second lookup. Otherwise it shows a progress alert that the caller must dismiss.
     */
    protected Single<String> findMercuryEntity(String inn) {
        if (getParentActivity() == null) {
            return Single.never();
        }
        Dialog dialog = getVisibleDialog();
        if (dialog != null && dialog.isShowing()) {
            return Single.never();
        }

        Dialogs.showProgressAlert(EntityActivity.this);
        return MercuryRepository
                .findEntity(getParentActivity(), staticData.settings.mercury, inn)
                .flatMap(entity -> Observable.fromArray(entity.items).toList())
                .flatMap(items -> {
                    // With several items the user chooses among the active ones; exactly one item
                    // is returned as is, whether active or not; no items ends in
                    // IllegalStateException. For example, three items with two active show two
                    // choices, and choice 1 yields the id of the second active item.
                    if (items.size() > 1) {
                        // Only active codes are offered, so the chosen index refers to this list.
                        List<MercuryEntity.Item> activeItems = Observable.fromIterable(items)
                                .filter(item -> item.active)
                                .toList().blockingGet();
                        List<Triple<String, String, String>> list = Observable.fromIterable(activeItems)
                                .map(item -> Triple.create(
                                        item.name,
                                        item.id,
                                        LocaleController.getString(
                                                item.active ? "AutomaticaActive" : "AutomaticaInActive",
                                                item.active ? R.string.AutomaticaActive : R.string.AutomaticaInActive
                                        )
                                )).toList().blockingGet();

                        // Several items but none active is reported as IllegalStateException,
                        // which the caller turns into a not-found message.
                        if (list.isEmpty()) {
                            return Single.error(new IllegalStateException("Не найдено ниодного активного кода ХС."));
                        }
                        return Dialogs.showChoicesDialog(
                                EntityActivity.this,
                                LocaleController.getString("SubjectCode", R.string.SubjectCode),
                                list
                        ).map(choice -> activeItems.get(choice).id);
                    } else if (items.size() == 1) {
                        return Single.just(items.get(0).id);
                    }

                    return Single.error(new IllegalStateException("Empty Mercury code."));
                });
    }

    /**
     * Adds a subject-code row whose action button fills the code from a Mercury lookup. When
     * registerChangeHandler is true, every text change goes to changeHandler and the row is
     * validated; when false, only non-empty valid codes are passed on and the row is left out of
     * entities.
     */
    protected void addSubjectCodeEditText(Property property,
                                          FindEditTextView view,
                                          String inn,
                                          String defaultValue,
                                          OnSubjectCodeValueChangeListener changeHandler,
                                          boolean registerChangeHandler) {
        view.setTitle(property.name, property.canBeEmpty);
        // A null defaultValue leaves the view's current text untouched.
        if (defaultValue != null) {
            view.setValue(defaultValue);
        }

        Disposable disposable = view.getValueChanges().subscribe(value -> {
            String possibleCode = value.toString();
            if (changeHandler != null) {
                if (registerChangeHandler) {
                    changeHandler.onChange(possibleCode);
                } else {
                    if (!possibleCode.isEmpty() && view.isValidValue(possibleCode)) {
                        changeHandler.onChange(possibleCode);
                    }
                }

            }
        });


        // Lookup results become (true, id) or (false, message): IllegalStateException maps to the
        // not-found text and NetworkError to the connection text, while any other error reaches
        // the error callback below.
        Disposable selectionHandler = view.getActionClicks()
                .flatMapSingle(unused -> findMercuryEntity(inn)
                        .map(id -> Pair.create(true, id))
                        .onErrorResumeNext(e -> {
                            if (e instanceof IllegalStateException) {
                                return Single.just(Pair.create(false,
                                        LocaleController.getString("AutomaticaMercuryNotFound", R.string.AutomaticaMercuryNotFound)));
                            } else if (e instanceof NetworkError) {
                                return Single.just(Pair.create(false,
                                        LocaleController.getString("ConnectionProblems", R.string.ConnectionProblems)));
                            }

                            return Single.error(e);
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            // Closes the progress alert that findMercuryEntity opened before the
                            // request.
                            dismissCurrentDialig();
                            // Only a successful, non-empty id fills the field and clears its
                            // error; every other result is shown to the user as a toast.
                            if (result.first && !result.second.isEmpty()) {
                                view.setValue(result.second);
                                view.setError(false);
                            } else {
                                Toast.makeText(getParentActivity(), result.second, Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            dismissCurrentDialig();
                            Log.e(TAG, "An error occurred while getting mercury code:", error);
                            Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
                            Rollbar.instance().error(error, "Ошибка получения данных из Меркурия.");
                        }
                );

        // Both the text-change and the lookup subscriptions are tracked so they end with the
        // fragment.
        compositeDisposable.addAll(disposable, selectionHandler);
        rootLayout.addView(view);
        if (registerChangeHandler) {
            entities.add(Pair.create(property, view));
        }
    }


    /**
     * Receives the subject-code text as typed, under the filtering chosen by
     * registerChangeHandler.
     */
    public interface OnSubjectCodeValueChangeListener {
        void onChange(String value);
    }
}
