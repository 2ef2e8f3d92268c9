/*
 * Lets the user look up a client by a query typed into the action bar search field, list the
 * matches, and then either hand the chosen client back to a delegate or open a client screen. A
 * submitted query goes through searchSubject into one Rx pipeline that searches
 * AutomaticaRepository first and, when that finds nothing, KonturRepository, and the results are
 * then written into the adapter on the main thread. Adapter rows emit clicks on clickSubject,
 * which handleClicks consumes. All subscriptions share compositeDisposable and end when the
 * fragment is destroyed.
 */
package com.quavivia.unilever.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.SearchClientAdapter;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.data.repository.KonturRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.Triple;
import com.quavivia.unilever.view.ErrorTextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class SearchClientActivity extends BaseFragment {
    public static final String TAG = "SearchClientActivity";
    /**
     * Fed by onSearchPressed with the raw field text, including empty strings, and consumed only
     * by the searcher pipeline built in createView.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    /**
     * Holds the text-change, search and click subscriptions so that onFragmentDestroy can end all
     * of them at once.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set and cleared by the search field's expand and collapse callbacks.
     */
    private boolean searching;
    /**
     * Becomes true only once a non-empty query has been submitted, and is reset when the search
     * field collapses.
     */
    private boolean searchWas;
    private RecyclerView recyclerView;
    private TextView helpView;
    private TextView emptyView;
    private ErrorTextView errorTextView;
    private SearchClientAdapter adapter;

    private String sessionKey;
    private Static staticData;
    private SearchClientDelegate delegate;

    /**
     * handleClicks calls didSelectClient with the row's get1cName() value and then closes this
     * fragment.
     */
    public interface SearchClientDelegate {
        void didSelectClient(String inn);
    }

    @Override
    public boolean onFragmentCreate() {
        // Both arguments must be set by the caller; staticData supplies the properties passed to
        // the Automatica search and the key used for Kontur.
        sessionKey = arguments.getString("session_key");
        staticData = Static.decode(arguments.getString("static_data"));
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposing first means no pending search result or click can reach the views after the
        // fragment is gone.
        compositeDisposable.dispose();
        super.onFragmentDestroy();
    }

    public SearchClientActivity(Bundle args) {
        super(args);
    }

    public void setDelegate(SearchClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString("SearchClientTitle", R.string.SearchClientTitle));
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
                // In the ActionBar used here, -1 is the back button's id, so only the back button
                // closes the screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        ActionBarMenuItem item = actionBar.createMenu()
                .addItem(0, R.drawable.ic_ab_search)
                .setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        searching = true;
                        emptyView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSearchCollapse() {
                        searching = false;
                        searchWas = false;
                    }

                    @Override
                    public void onSearchPressed(EditText editText) {
                        // The adapter is created later in createView, so a press that arrives
                        // before then is ignored.
                        if (adapter == null) {
                            return;
                        }

                        String text = editText.getText().toString();
                        if (text.length() != 0) {
                            searchWas = true;
                        }

                        // An empty query is still emitted, but the searcher's filter drops it, so
                        // it starts no search.
                        searchSubject.onNext(text);
                    }
                });

        item.setSearchFieldHint(LocaleController.getString("SearchByClientInn", R.string.SearchByClientInn));
        item.getSearchField().setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Typing a new query clears previous results and shows the hint again
        Disposable searchDisabler = RxTextView.textChanges(item.getSearchField())
                .skipInitialValue()
                .subscribe(v -> {
                    // Results are cleared only when there are some and the list is not mid-layout;
                    // if the RecyclerView is computing layout, the old rows stay.
                    if (!adapter.items.isEmpty() && !recyclerView.isComputingLayout()) {
                        adapter.items.clear();
                        adapter.notifyDataSetChanged();

                        helpView.setVisibility(View.VISIBLE);
                    }
                });
        compositeDisposable.add(searchDisabler);

        fragmentView = new LinearLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);

        LinearLayout linearLayout = (LinearLayout) fragmentView;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        FrameLayout frameLayout = new FrameLayout(context);
        linearLayout.addView(frameLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        recyclerView = new RecyclerView(context);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        frameLayout.addView(recyclerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        adapter = new SearchClientAdapter();
        handleClicks(adapter.clickSubject);
        recyclerView.setAdapter(adapter);

        helpView = new TextView(context);
        // The help text depends on whether a delegate is set, which is the same check that later
        // decides between returning a client and opening one.
        helpView.setText(delegate == null ? R.string.SearchHelp : R.string.SearchOldClientHelp);
        helpView.setGravity(Gravity.CENTER_HORIZONTAL);
        helpView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        helpView.setAllCaps(true);
        frameLayout.addView(helpView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 16, 16, 16, 0));

        emptyView = new TextView(context);
        emptyView.setText(R.string.SearchEmptyResults);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Stays hidden until a search returns an empty list.
        emptyView.setVisibility(View.GONE);
        emptyView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyView.setAllCaps(true);
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 16, 16, 16, 0));

        errorTextView = new ErrorTextView(context);
        errorTextView.setVisibility(View.GONE);
        frameLayout.addView(errorTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START, 16, 16, 16, 0));

        // Search in Automatica first; when nothing is found (and no delegate is set) fall back to Kontur
        Disposable searcher = searchSubject
                .filter(str -> str.length() > 0)
                .doOnNext(q -> {
                    // The progress alert opened here is dismissed by both the success handler and
                    // the error handler below.
                    Dialogs.showProgressAlert(this);

                    adapter.items.clear();

                    if (!recyclerView.isComputingLayout()) {
                        adapter.notifyDataSetChanged();
                    }
                })
                // A new query drops the search still running for the previous one, so only the
                // newest query's results are listed.
                .switchMapSingle(q -> AutomaticaRepository
                        .findClient(context, sessionKey, staticData.properties, q)
                        .map(clients -> Triple.create(q, clients, 0))
                        .onErrorReturn(e -> {
                            // Turning the failure into a value keeps the outer stream alive, so
                            // the next query still runs; the list is null and the message depends
                            // on whether the error was a network error.
                            Log.e(TAG, "An error occurred while searching Automatica client:", e);

                            return Triple.create(q, null, e instanceof NetworkError
                                    ? R.string.ConnectionProblems
                                    : R.string.AutomaticaUnknownError);
                        })
                        .flatMap(res -> {
                            // The Automatica result is passed on unchanged if it is an error,
                            // holds clients, or a delegate is set. Because of the short-circuit,
                            // isEmpty is never called on the null list of an error. Only an empty
                            // list with no error and no delegate (for example a query giving []
                            // and 0 with delegate null) goes on to Kontur.
                            if ((res.third != 0) || !res.second.isEmpty() || (delegate != null)) {
                                return Single.just(Pair.create(res.second, res.third));
                            }

                            // Kontur is queried with the original query string from the Triple,
                            // and its result takes the same list-plus-error-id Pair shape as the
                            // Automatica branch.
                            return KonturRepository
                                    .getReq(context, staticData.settings.kontur.key, res.first)
                                    .map(clients -> Pair.create(clients, 0))
                                    .onErrorReturn(e -> {
                                        Log.e(TAG, "An error occurred while searching Kontur client:", e);

                                        return Pair.create(null, e instanceof NetworkError
                                                ? R.string.ConnectionProblems
                                                : R.string.AutomaticaUnknownError);
                                    });
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {

                    dismissCurrentDialig();

                    helpView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    errorTextView.setVisibility(View.GONE);

                    // A null list means an error, and res.second is then the message resource to
                    // show; a non-null list can still be empty, which shows emptyView.
                    if (res.first != null) {
                        int sz = res.first.size();
                        Log.d(TAG, String.format("Clients found: %d", sz));

                        if (!res.first.isEmpty()) {
                            adapter.items.addAll(res.first);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else if (res.second != 0) {
                        // The message id is stored as Object in the Pair, so it is cast back to
                        // the int resource id that makeText expects.
                        Toast.makeText(getParentActivity(), (int) res.second, Toast.LENGTH_LONG).show();
                        errorTextView.setVisibility(View.VISIBLE);
                    }

                    // Adapter updates are skipped while the RecyclerView is computing layout, the
                    // same guard used in the text-change handler.
                    if (!recyclerView.isComputingLayout()) {
                        adapter.notifyDataSetChanged();
                    }
                }, e -> {
                    Log.e(TAG, "An error occurred while trying to find the INN:", e);

                    dismissCurrentDialig();

                    helpView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    errorTextView.setVisibility(View.VISIBLE);

                    Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
                });
        compositeDisposable.addAll(searcher);

        // Opens the search field 250 ms after the view is built, posted to the UI thread.
        AndroidUtilities.runOnUIThread(() -> item.openSearch(true), 250);
        return fragmentView;
    }

    private void handleClicks(Subject<SearchClientAdapter.ClientRow> subject) {
        Disposable clicks = subject.subscribe(c -> {
            Log.d(TAG, String.format("Open clientRow: %s", c));

            // isDissolved returns a Boolean that may be null, and null is treated as not
            // dissolved; a dissolved client only shows a warning and is never selected or opened.
            Boolean dissolved = c.isDissolved();
            if ((dissolved != null) && dissolved) {
                Dialogs.showMessageAlert(this, LocaleController.getString("Attention", R.string.Attention), LocaleController.getString("AutomaticaDissolvedMessage", R.string.AutomaticaDissolvedMessage));
                return;
            }

            // With a delegate, this screen acts as a picker and closes after reporting the choice;
            // without one, it opens a full client screen.
            if (delegate != null) {
                delegate.didSelectClient(c.get1cName());

                finishFragment();
            } else {
                try {
                    // The same arguments Bundle is passed on, so ClientActivity receives the
                    // session key and static data this fragment was given.
                    presentFragment(new ClientActivity(arguments, c));
                } catch (Exception e) {
                    Log.e(TAG, "An error occurred while presenting ClientActivity:", e);
                    Rollbar.instance().error(e, "Ошибка открытия экрана клиента.");

                    Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
                }
            }
        }, e -> {
            Log.e(TAG, "An error occurred while clicked on client:", e);
            Rollbar.instance().error(e, "Ошибка открытия найденного клиента.");

            Toast.makeText(getParentActivity(), R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
        });
        compositeDisposable.add(clicks);
    }
}
