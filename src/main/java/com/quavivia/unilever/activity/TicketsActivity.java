/*
 * Shows the user's tickets and drafts as one list, with an empty-list label and an error label
 * layered over it. onFragmentCreate reads the session key and static data from the arguments and
 * registers for ticket-reload notifications. createView builds the action bar and views, then
 * calls loadTickets. loadTickets clears the adapter and appends the drafts and tickets as each
 * source arrives. Row clicks come from the adapter's subject and open a TicketActivity.
 * compositeDisposable holds the click subscription and every load subscription. onFragmentDestroy
 * disposes them and removes the observer.
 */
package com.quavivia.unilever.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.TicketsAdapter;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.exception.AutomaticaException;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.view.ErrorTextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class TicketsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    public static final String TAG = TicketsActivity.class.getSimpleName();
    private ErrorTextView errorTextView;
    private Dialog infoDialog;
    private TextView emptyView;
    private String sessionKey;
    private Static staticData;
    private RecyclerView recyclerView;
    private TicketsAdapter adapter;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Disposable loadDisposable;

    TicketsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // The arguments must carry "session_key" and "static_data". The static data is decoded
        // once here, and its properties are passed to getTickets on every load.
        sessionKey = arguments.getString("session_key");
        staticData = Static.decode(arguments.getString("static_data"));
        // This registration is paired with the removal in onFragmentDestroy. Every
        // needReloadTickets post for this account reaches didReceivedNotification and starts a
        // fresh loadTickets.
        NotificationCenter.getInstance(getCurrentAccount()).addObserver(this, NotificationCenter.needReloadTickets);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposing here stops any click or load callback from running after the fragment's views
        // are gone.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        NotificationCenter.getInstance(getCurrentAccount()).removeObserver(this, NotificationCenter.needReloadTickets);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString("MyTickets", R.string.MyTickets));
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
                // Id -1 is the back button whose image is set above. The info item has its own
                // click listener, so it never reaches this callback.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        org.telegram.ui.ActionBar.ActionBarMenu menu = actionBar.createMenu();
        ActionBarMenuItem infoMenuItem = menu.addItem(0, R.drawable.profile_info);
        infoMenuItem.setOnClickListener(__ -> showInfoDialog());
        // The FrameLayout stacks the list, the empty label and the error label. The two labels
        // start GONE and are toggled by the load handlers.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        frameLayout.addView(recyclerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        adapter = new TicketsAdapter();
        // The subscription goes into compositeDisposable. If the subject ever signals an error,
        // the error is only logged and the subscription ends, so later clicks are no longer
        // handled.
        handleClicks(adapter.clickSubject);
        recyclerView.setAdapter(adapter);
        emptyView = new TextView(context);
        emptyView.setText(R.string.ListNoElements);
        emptyView.setVisibility(View.GONE);
        emptyView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyView.setAllCaps(true);
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
        errorTextView = new ErrorTextView(context);
        errorTextView.setVisibility(View.GONE);
        frameLayout.addView(errorTextView,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                        16, 0, 16, 0));
        // The first load runs only after the adapter and recyclerView exist, because loadTickets
        // uses both.
        loadTickets();
        return fragmentView;
    }

    private void handleClicks(Subject<TicketsAdapter.TicketRow> subject) {
        Disposable disposable = subject.subscribe(item -> {
            // The new screen gets this fragment's arguments, so it sees the same session key and
            // static data, plus the clicked row.
            TicketActivity fragment = new TicketActivity(arguments, item);
            presentFragment(fragment);
        }, throwable -> Log.e(TAG, "An error occurred while clicked on ticket:", throwable));
        compositeDisposable.add(disposable);
    }

    private void loadTickets() {
        // When the fragment is detached nothing is loaded, since the repository call and the
        // toasts both need the parent activity.
        if (getParentActivity() == null) {
            return;
        }
        // Both the success handler and the error handler close this alert through
        // dismissCurrentDialig.
        Dialogs.showProgressAlert(this);
        adapter.items.clear();
        // notifyDataSetChanged is skipped while the RecyclerView is computing a layout, because
        // RecyclerView rejects change notifications during that pass.
        if (!recyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
        // map(ArrayList::new) turns each result into a List of TicketRow, so both Singles have the
        // one element type that Single.merge needs.
        Single<List<TicketsAdapter.TicketRow>> drafts = AutomaticaRepository.getDrafts().map(ArrayList::new);
        Single<List<TicketsAdapter.TicketRow>> tickets = AutomaticaRepository.getTickets(getParentActivity(),
                sessionKey, staticData.properties).map(ArrayList::new);
        // Single.merge delivers the drafts list and the tickets list as separate emissions. The
        // success handler therefore runs once per source and appends each list in turn.
        // A load still in flight is dropped, so its rows are not added to the new ones.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        // The repository work runs on an io thread and the handlers run on the main thread, where
        // the views may be changed. With 2 drafts and 3 tickets, one emission appends 2 rows and
        // the other appends 3, giving 5. The order depends on which Single finishes first.
        loadDisposable = Single.merge(drafts, tickets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    dismissCurrentDialig();
                    errorTextView.setVisibility(View.GONE);
                    // The empty label appears only when this emission and everything appended so
                    // far are both empty. If empty drafts arrive first, the label shows; when 3
                    // tickets arrive next, it is hidden and the rows are added.
                    if (items.isEmpty() && adapter.items.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        adapter.items.addAll(items);
                        if (!recyclerView.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, throwable -> {
                    // An error ends the merged stream. Rows already appended from the source that
                    // finished first stay in the list.
                    dismissCurrentDialig();
                    Log.e(TAG, "An error occurred while loading all tickets:", throwable);
                    // The error label is shown for every failure, but only an AutomaticaException
                    // puts new text into it: the localized unknown-error text, a blank line, then
                    // the exception message.
                    errorTextView.setVisibility(View.VISIBLE);
                    int toastMessageResourceId = R.string.AutomaticaUnknownError;
                    if (throwable instanceof AutomaticaException) {
                        String message = String.format("%s\n\n%s",
                                LocaleController.getString("AutomaticaUnknownError", R.string.AutomaticaUnknownError),
                                throwable.getMessage()
                        );
                        errorTextView.setText(message);
                    } else if (throwable instanceof NetworkError) {
                        // Only a Volley NetworkError changes the toast from the unknown-error text
                        // to the connection-problems text.
                        toastMessageResourceId = R.string.ConnectionProblems;
                    } else {
                        String message = "Ошибка получения списка всех заявок.";
                        // Failures that are neither an AutomaticaException nor a NetworkError are
                        // also reported to Rollbar with a fixed message.
                        Rollbar.instance().error(throwable, message);
                    }
                    Toast.makeText(getParentActivity(), toastMessageResourceId, Toast.LENGTH_LONG).show();
                });
        compositeDisposable.add(loadDisposable);
    }

    private void showInfoDialog() {
        // The first tap builds the alert and keeps whatever visibleDialog holds right after
        // showMessageAlert. Later taps show that same Dialog object again instead of building a
        // new one.
        if (infoDialog == null) {
            String title = LocaleController.getString("AutomaticaInfo", R.string.AutomaticaInfo);
            String message = LocaleController.getString("AutomaticaTypesInfo", R.string.AutomaticaTypesInfo);
            Dialogs.showMessageAlert(this, title, message);
            infoDialog = visibleDialog;
        } else {
            showDialog(infoDialog);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only needReloadTickets triggers a reload. The load is dropped if the fragment is no
        // longer attached to an activity.
        if (id == NotificationCenter.needReloadTickets) {
            loadTickets();
        }
    }

}
