/*
 * Builds a form for editing an existing client's legal and contract data as an EditClientTicket,
 * then sends that ticket to the server. Before the input views are created, empty contract number,
 * contract dates and matrix values get defaults. Tapping Send runs a reactive chain: show
 * progress, call validate(), then either fixTicket or createTicket depending on needFixTicketId.
 * Any send failure becomes a (false, message) pair, and the outcome is handled on the main thread.
 * On success the screen stores a fresh contract number, asks for the ticket list to reload, and
 * closes.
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
import android.widget.TableLayout;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.AutomaticaFullStore;
import com.quavivia.unilever.data.model.automatica.Dictionary;
import com.quavivia.unilever.data.model.automatica.EditClientTicket;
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

public class EditClientActivity extends ClientEntityActivity {
	public static final String TAG = "EditClientActivity";

	/**
	 * The single entity behind every field on this screen: getEntity() returns it, the input views
	 * are bound to its properties, and it is the object sent on submit.
	 */
	private EditClientTicket ticket;
	/**
	 * Stays 0 when the two-argument constructor is used; a positive value makes Send call
	 * fixTicket for that id instead of createTicket.
	 */
	private long needFixTicketId;
	private Button sendButton;

	private final CompositeDisposable storesCompositeDisposable = new CompositeDisposable();

	public EditClientActivity(Bundle args, EditClientTicket ticket) {
		super(args);
		this.ticket = ticket;
	}

	public EditClientActivity(Bundle args, EditClientTicket ticket, long ticketId) {
		this(args, ticket);
		needFixTicketId = ticketId;
	}

	protected String getActionBarTitle() {
		return LocaleController.getString("EditClientTitle", R.string.EditClientTitle);
	}

	protected FormEntity getEntity() {
		return ticket;
	}

	@Override
	public boolean onFragmentCreate() {
		return super.onFragmentCreate();
	}

	@Override
	public void onFragmentDestroy() {
		storesCompositeDisposable.dispose();
		super.onFragmentDestroy();
	}

	@Override
	public View createView(Context context) {
		super.createView(context);

		SectionView sectionView;
		EditTextView editText;
		DropdownView dropdown;
		FindEditTextView dadata;

		FrameLayout root = (FrameLayout) fragmentView;

		ClientShortView short_view = new ClientShortView(context);
		short_view.setClient(ticket);
		rootLayout.addView(short_view);

		sectionView = new SectionView(context);
		addSectionView(sectionView, LocaleController.getString("LegalInfo", R.string.LegalInfo));


		Property nameProperty = staticData.getClientProperty("name");
		Property actTypeProperty = staticData.getClientProperty("activity_type");
		Property payTypeProperty = staticData.getClientProperty("payment_type");
		Property matrixProperty = staticData.getClientProperty("client_matrix");
		Property subjectCodeProperty = staticData.getClientProperty("subject_code");
		Property bikProperty = staticData.getClientProperty("bik");
		Property accountNumberProperty = staticData.getClientProperty("account_number");
		Property dayDelayProperty = staticData.getClientProperty("delay_days");
		Property contractNumberProperty = staticData.getClientProperty("contract_number");

		// These defaults are written into the entity before the matching views are added below, so
		// the views are built after the values are already set.
		if (getEntity().getValue(contractNumberProperty).isEmpty()) {
			final String contractNumber = staticData.generateContractNumber();
			getEntity().setValue(contractNumberProperty, contractNumber);
		}

		Property contractBeginProperty = staticData.getClientProperty("contract_begin");
		if (getEntity().getValue(contractBeginProperty).isEmpty()) {
			getEntity().setValue(contractBeginProperty, DateTime.today());
		}

		Property contractEndProperty = staticData.getClientProperty("contract_end");
		if (getEntity().getValue(contractEndProperty).isEmpty()) {
			// Only the month and day are changed, so the year stays current; for example, a date
			// in March becomes 31 December of the same year.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			calendar.set(Calendar.DATE, 31);
			getEntity().setValue(contractEndProperty, DateTime.date(calendar));
		}

		editText = new EditTextView(context);
		editText.setNumeric(false);
		editText.setCapitalize(true);
		editText.setMaxLength(25);
		addEditText(nameProperty, editText, nameProperty.name);


		dropdown = new DropdownView(context);
		addDropDown(actTypeProperty, dropdown, LocaleController.getString("ActivityType", R.string.ActivityType));

		dropdown = new DropdownView(context);
		addDropDown(payTypeProperty, dropdown, LocaleController.getString("PaymentType", R.string.PaymentType));

		dadata = new FindEditTextView(context);
		dadata.setMercuryMask();
		// Receives the entity's current "inn" and subject code values, and the callback writes
		// each chosen code back to the entity through updateValue.
		addSubjectCodeEditText(
				subjectCodeProperty,
				dadata,
				getEntity().getValue("inn"),
				getEntity().getValue(subjectCodeProperty),
				c -> getEntity().updateValue(subjectCodeProperty, c),
				true);

		editText = new EditTextView(context);
		editText.setNumeric(true);
		// The mask has nine digit places for the BIK; the account number mask below has twenty.
		editText.setMask("[000000000]", null);
		addEditText(bikProperty, editText, LocaleController.getString("BikNumber", R.string.BikNumber));

		editText = new EditTextView(context);
		editText.setNumeric(true);
		editText.setMask("[00000000000000000000]", null);
		addEditText(accountNumberProperty, editText, LocaleController.getString("AccountNumber", R.string.AccountNumber));

		dropdown = new DropdownView(context);
		addDropDown(dayDelayProperty, dropdown, LocaleController.getString("DelayDaysNumber", R.string.DelayDaysNumber));

		editText = new EditTextView(context);
		addDate(contractBeginProperty, editText, LocaleController.getString("ContractBeginDay", R.string.ContractBeginDay));

		editText = new EditTextView(context);
		addDate(contractEndProperty, editText, LocaleController.getString("ContractEndDay", R.string.ContractEndDay));

		editText = new EditTextView(context);
		addEditText(contractNumberProperty, editText, LocaleController.getString("ContractNumber", R.string.ContractNumber));

		final List<Dictionary.Item> dictionary = staticData.getDictionaryItems(matrixProperty);

		// Holds the matrix shown first in the dropdown; it stays empty when neither the ticket nor
		// any store has one.
		String matrix = ticket.getValue(matrixProperty);

		// Without a stored matrix, take the first non-empty one from the client's stores
		if (matrix.isEmpty() && ticket.getFullClient() != null) {
			// first("") returns an empty string when no store matches, and blockingGet finishes at
			// once because the source is an in-memory list.
			matrix = Observable.fromIterable(ticket.getFullClient().getStores())
					.filter(store -> store.getMatrix() != null && !store.getMatrix().isEmpty())
					.map(AutomaticaFullStore::getMatrix)
					.first("")
					.blockingGet();
		}
		Log.d(TAG, String.format("Initial matrix value: %s", matrix));

		dropdown = new DropdownView(context);
		// The resolved matrix is passed as the dropdown's initial value; it is not written to the
		// ticket here.
		addDropDown(matrixProperty, dropdown, dictionary, null, null, true, matrix);


		sectionView = new SectionView(context);
		addSectionView(sectionView, LocaleController.getString("AttachedPhotos", R.string.AttachedPhotos));
		rootLayout.addView(photosContainer);

		initPhotos();

		addButtonView(LocaleController.getString("AutomaticaAttachPhoto", R.string.AutomaticaAttachPhoto),
				v -> openCamera());

		addComment();

		View shadow = new View(context);
		shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
		// The 66 bottom margin places this 3-high shadow just above the bottom button panel added
		// next.
		root.addView(shadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3.0f, Gravity.START | Gravity.BOTTOM, 0, 0, 0, 66));

		LinearLayout buttonsLayout = new LinearLayout(context);
		buttonsLayout.setOrientation(LinearLayout.VERTICAL);
		buttonsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
		root.addView(buttonsLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayout.addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 8, 7, 8, 8));


		// The weight of 1.0f lets the button take the row's free width, with 8dp margins on the
		// left and right.
		final TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		final int px = AndroidUtilities.dp(8.0f);
		params.setMargins(px, 0, px, 0);

		sendButton = new Button(context);
		sendButton.setText(R.string.AutomaticaSend);
		ViewUtils.applyAutomaticaButtonStyle(sendButton);
		row.addView(sendButton, params);

		// Each tap shows a progress dialog. Both subscriber callbacks dismiss it, so every path
		// that reaches the subscriber closes the dialog.
		Disposable disposable = RxView.clicks(sendButton)
				.doOnNext(v -> {
					Dialogs.showProgressAlert(this);
					AndroidUtilities.hideKeyboard(sendButton);
				})
				.flatMapSingle(v -> validate())
				.flatMapSingle(result -> {
					final boolean isValid = result.first;
					Log.d(TAG, String.format("Is valid: %s", isValid));

					if (isValid) {
						// A positive needFixTicketId sends a correction of that ticket; otherwise
						// a new ticket is created.
						final Single<Boolean> sendTicketResult = needFixTicketId > 0 ?
								AutomaticaRepository.fixTicket(context, sessionKey, needFixTicketId, ticket) :
								AutomaticaRepository.createTicket(context, sessionKey, ticket);

						// On success the pair carries the repository's boolean result together
						// with the validation message, so a false result still has a message to
						// show.
						return (sendTicketResult
								.map(r -> Pair.create(r, result.second))
								.onErrorReturn(throwable -> {
									Log.e(TAG, "An error occurred while sending ticket:", throwable);

									final String failMessage = throwable instanceof NetworkError ?
											LocaleController.getString("ConnectionProblems", R.string.ConnectionProblems) :
											LocaleController.getString("AutomaticaTicketSendError", R.string.AutomaticaTicketSendError);
									Map<String, Object> info = new HashMap<>();
									info.put("ticket_id", needFixTicketId > 0 ? String.valueOf(needFixTicketId) : "new");
									Rollbar.instance().error(throwable, info, "Ошибка отправки заявки.");

									return Pair.create(false, failMessage);
								}));
					}

					// An invalid form skips sending, and the validation pair goes straight on, so
					// its message is the one shown.
					return Single.just(result);
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						result -> {
							final boolean isSent = result.first;
							dismissCurrentDialig();
							Log.d(TAG, String.format("Is sent: %s", isSent));

							if (isSent) {
								showSendSuccessAlert();

								// генерируем номер договора на следующий раз
								MessagesController.getMainSettings(UserConfig.selectedAccount)
										.edit()
										.putString("automatica_contract_number", staticData.generateContractNumber())
										.apply();

								// Обновляем список заявок
								NotificationCenter.getInstance(getCurrentAccount()).postNotificationName(NotificationCenter.needReloadTickets);
								finishFragment();
							} else {
								String message = result.second;
								Dialogs.showMessageAlert(this,
										LocaleController.getString("Attention", R.string.Attention),
										message);
							}
						},
						error -> {
							dismissCurrentDialig();
							Log.e(TAG, "An error occurred while clicking send ticket:", error);
							Dialogs.showMessageAlert(this, R.string.AutomaticaError, R.string.AutomaticaUnknownError);
							Rollbar.instance().error(error, "Неизвестная ошибка отправки заявки на редактирование КА.");
						});

		// Registered with the inherited compositeDisposable rather than storesCompositeDisposable.
		compositeDisposable.add(disposable);

		return fragmentView;
	}



	/**
	 * Three-argument overload used by createView. It builds the item list for a property and
	 * passes it on to the base implementation, together with a selection callback and a true flag.
	 */
	protected void addDropDown(
			Property prop,
			DropdownView drop,
			String title) {

		List<Dictionary.Item> items;

		// Delay days are picked from 0 to 40 instead of a dictionary
		if (prop.codeName.equals("delay_days")) {
			// rangeLong takes a start and a count, so (0, 41) emits 0 through 40; each item's id
			// and label are the same number, for example id 7 with label "7".
			items = Observable.rangeLong(0, 41)
					.map(id -> Dictionary.Item.create(id, id.toString()))
					.toList()
					.blockingGet();
		} else {
			items = staticData.getDictionaryItems(prop);
		}

		// The cast holds because getEntity() in this class returns the EditClientTicket field.
		EditClientTicket ticket = (EditClientTicket) getEntity();

		super.addDropDown(
				prop,
				drop,
				title,
				items,
				c -> {

					// For a chosen delay, calculateOperator receives the selected item's id. A
					// result of 0, -1 or -2 each shows its own warning alert. Any other result
					// shows nothing, and the selection is kept in every case.
					if (prop.codeName.equalsIgnoreCase("delay_days")) {
						int operatorId = ticket.calculateOperator(c.id);
						if (operatorId == 0) {
							Dialogs.showMessageAlert(
									this,
									LocaleController.getString(
											"Attention",
											R.string.Attention),
									LocaleController.getString(
											"AutomaticaTicketToRup",
											R.string.AutomaticaTicketToRup));
						} else if (operatorId == -1) {
							Dialogs.showMessageAlert(
									this,
									LocaleController.getString(
											"Attention",
											R.string.Attention),
									LocaleController.getString(
											"AutomaticaTicketToUtf",
											R.string.AutomaticaTicketToUtf));
						} else if (operatorId == -2) {
							Dialogs.showMessageAlert(
									this,
									LocaleController.getString(
											"Attention",
											R.string.Attention),
									LocaleController.getString(
											"AutomaticaTicketToKk",
											R.string.AutomaticaTicketToKk));
						}
					}
				},
				null,
				true);
	}

}
