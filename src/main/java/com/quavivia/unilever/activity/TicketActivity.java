/*
 * Shows one ticket's details and lets the user remove or edit it. The ticket row passed in becomes
 * the header; its runtime type then picks the path. A list ticket is fetched in full from
 * AutomaticaRepository and its discussions, photos and items are appended as adapter rows. A draft
 * is loaded into the ticket field for the edit button. onFragmentCreate must run before
 * createView, because the loaders read the session key and static data it parses from the
 * arguments. Tapping a photo row starts an ImageLoader download, and that download's completion
 * notification opens PhotoViewer.
 */
package com.quavivia.unilever.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.view.RxView;
import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.TicketEntitiesAdapter;
import com.quavivia.unilever.adapter.TicketsAdapter;
import com.quavivia.unilever.data.model.automatica.AutomaticaDraft;
import com.quavivia.unilever.data.model.automatica.AutomaticaListTicket;
import com.quavivia.unilever.data.model.automatica.AutomaticaTicketJson;
import com.quavivia.unilever.data.model.automatica.CreateClientTicket;
import com.quavivia.unilever.data.model.automatica.CreateStoreTicket;
import com.quavivia.unilever.data.model.automatica.EditClientTicket;
import com.quavivia.unilever.data.model.automatica.EditStoreTicket;
import com.quavivia.unilever.data.model.automatica.Item;
import com.quavivia.unilever.data.model.automatica.Photo;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.model.automatica.Ticket;
import com.quavivia.unilever.data.model.automatica.TicketItem;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.util.ViewUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PhotoViewer;

/**
 * Implements the NotificationCenter delegate so that ImageLoader download results started by
 * loadPhoto come back through didReceivedNotification.
 */
public class TicketActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    public static final String TAG = "TicketActivity";

    /**
     * Holds every Rx subscription made on this screen: the loads, the button click streams and the
     * row-click stream. It is disposed in onFragmentDestroy, so none of their callbacks run
     * against a destroyed fragment.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * A no-op provider handed to PhotoViewer; this screen gives the viewer no on-screen view to
     * animate from.
     */
    private PhotoViewer.PhotoViewerProvider photoViewerProvider = new PhotoViewer.EmptyPhotoViewerProvider();

    private RecyclerView recyclerView;
    private TicketEntitiesAdapter adapter;
    private LinearLayout buttonsContainer;
    /**
     * The list entry this screen was opened for. It is always shown as the header row, and its
     * runtime type (AutomaticaDraft or AutomaticaListTicket) decides which loader and bottom bar
     * createView sets up.
     */
    private TicketsAdapter.TicketRow ticketRow;

    private Static staticData;
    /**
     * Set only when a draft finishes loading, and read by the draft's edit button. If the button
     * is tapped before the load completes, ticket is null, no instanceof branch matches, and the
     * tap does nothing.
     */
    private Ticket ticket;
    /**
     * Passed to getTicket and removeTicket; the draft paths do not use it.
     */
    private String sessionKey;

    public TicketActivity(Bundle args, TicketsAdapter.TicketRow ticketRow) {
        super(args);
        this.ticketRow = ticketRow;
    }

    @Override
    public boolean onFragmentCreate() {
        // The arguments must carry "session_key" and "static_data". They are parsed here, before
        // createView, because both loaders need staticData.properties.
        sessionKey = arguments.getString("session_key");
        staticData = Static.decode(arguments.getString("static_data"));
        // Each observer added here is removed in onFragmentDestroy, so the pairs must stay
        // matched.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidFailedLoad);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposing first stops any in-flight load or click handler before the observers are
        // removed and the base class tears down.
        compositeDisposable.dispose();
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidFailedLoad);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Any httpFileDidLoad on this account opens the viewer, including downloads started by
        // other screens; the local path in args[1] is what identifies the loaded file.
        if (id == NotificationCenter.httpFileDidLoad) {
            // String.valueOf turns a null argument into the text "null" instead of throwing, so a
            // missing value only shows up in the log.
            final String url = String.valueOf(args[0]);
            final String path = String.valueOf(args[1]);
            Log.d(TAG, String.format("Http file successfully loaded. Args: %s, %s", url, path));

            // Wraps the downloaded local file in a PhotoEntry using ClientEntityActivity's helper,
            // so PhotoViewer can show it.
            MediaController.PhotoEntry entry = ClientEntityActivity.createPhotoEntry(path);

            // The viewer needs the parent activity before opening. The list holds exactly one
            // entry, so index 0 is the downloaded photo.
            PhotoViewer.getInstance().setParentActivity(getParentActivity());
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(entry);
            PhotoViewer.getInstance().openPhotoForView(arr, 0, photoViewerProvider, null);

        } else if (id == NotificationCenter.httpFileDidFailedLoad) {
            // Only the argument count is logged, not the arguments themselves.
            Log.e(TAG, String.format("Failed to load an http file. Args size: %d", args.length));
            Toast.makeText(getParentActivity(), R.string.PhotoLoadFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString("Ticket", R.string.Ticket));
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_avatar_backgroundActionBarBlue));
        actionBar.setItemsBackgroundColor(Theme.getColor(Theme.key_avatar_actionBarSelectorBlue), false);
        actionBar.setItemsColor(Theme.getColor(Theme.key_avatar_actionBarIconBlue), false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);

        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        // The back button reports id -1; no other menu ids are handled.
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        // A FrameLayout root lets the bottom bar, added later with bottom gravity, sit over the
        // list.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        frameLayout.addView(recyclerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The header row is added at once, so the screen shows the ticket's summary while the
        // progress dialog covers the load.
        adapter = new TicketEntitiesAdapter();
        adapter.items.add(new TicketEntitiesAdapter.TicketHeaderRow(ticketRow));
        recyclerView.setAdapter(adapter);
        // Row clicks are wired before any data arrives; the click handler looks positions up in
        // adapter.items when each click comes in.
        handleClick(adapter.clickSubject);

        // Drafts get their bottom bar immediately. List tickets get one only after loading, and
        // only when their status is need_fix. Any other row type shows just the header.
        if (ticketRow instanceof AutomaticaDraft) {
            AutomaticaDraft draft = (AutomaticaDraft) ticketRow;
            loadTicketFromDraft(draft);
            addDraftBottomBar(draft);
        } else if (ticketRow instanceof AutomaticaListTicket) {
            loadTicket((AutomaticaListTicket) ticketRow);
        }

        return fragmentView;
    }

    private void loadTicketFromDraft(AutomaticaDraft draft) {
        // Without a parent activity no dialog can be shown, so nothing is requested and only the
        // header stays.
        if (getParentActivity() == null) return;

        Dialogs.showProgressAlert(this);

        // The draft is looked up by draft.getInn() together with the static properties. The result
        // only fills the ticket field; no rows are added to the list.
        Disposable disposable = AutomaticaRepository.loadDraft(staticData.properties, draft.getInn())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            dismissCurrentDialig();
                            ticket = value;
                        },
                        error -> {
                            dismissCurrentDialig();
                            Log.e(TAG, "An error occurred while loading ticket from draft.", error);
                            // The same message is shown for any failure, whatever its cause, and
                            // every failure is also reported to Rollbar.
                            Toast.makeText(getParentActivity(), "Черновик с таким ИНН не найден", Toast.LENGTH_LONG).show();
                            Rollbar.instance().error(error, "Черновик с таким ИНН не найден.");
                        }
                );
        compositeDisposable.add(disposable);
    }

    private void loadTicket(AutomaticaListTicket ticket) {
        if (getParentActivity() == null) return;

        Dialogs.showProgressAlert(this);

        // Fetches the full ticket by id on an io thread; both callbacks run on the main thread,
        // where touching the adapter and views is allowed.
        Disposable disposable = AutomaticaRepository.getTicket(getParentActivity(), sessionKey, ticket.id, staticData.properties)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            Log.d(TAG, "Ticket loaded:" + value.toString());
                            dismissCurrentDialig();

                            // A discussion row is added only when there is at least one
                            // discussion, so an empty list adds nothing.
                            if (value.discussions != null && !value.discussions.isEmpty()) {
                                adapter.items.add(new TicketEntitiesAdapter.DiscussionRow(value.discussions));
                            }

                            // A section header is followed by one PhotoRow per photo. Those rows
                            // are the only ones handleClick reacts to.
                            if (value.photos != null && !value.photos.isEmpty()) {
                                adapter.items.add(new TicketEntitiesAdapter.SectionRow(LocaleController.getString("AutomaticaPhotos", R.string.AutomaticaPhotos)));
                                for (Photo photo : value.photos) {
                                    adapter.items.add(new TicketEntitiesAdapter.PhotoRow(photo));
                                }
                            }

                            // Each item is wrapped in a TicketItem built with the static data, so
                            // the item row can be rendered against it.
                            for (Item item : value.items) {
                                TicketItem ti = new TicketItem(staticData, item);
                                adapter.items.add(new TicketEntitiesAdapter.TicketItemRow(ti));
                            }

                            // RecyclerView throws if notifyDataSetChanged is called while it is
                            // computing a layout, so the call is skipped in that state.
                            if (!recyclerView.isComputingLayout()) {
                                adapter.notifyDataSetChanged();
                            }

                            // Built after the rows are added; whether any bar appears depends on
                            // the loaded status.
                            addTicketBottomBar(value);
                        },
                        error -> {
                            dismissCurrentDialig();
                            Log.e(TAG, "An error occurred while loading automatica listTicket:", error);
                            int messageId;
                            // A Volley NetworkError shows a connection message and is not
                            // reported. Every other error is sent to Rollbar and shows a generic
                            // message.
                            if (error instanceof NetworkError) {
                                messageId = R.string.ConnectionProblems;
                            } else {
                                Rollbar.instance().error(error, "Ошибка получения подробной инфорации о заявке.");
                                messageId = R.string.AutomaticaUnknownError;
                            }
                            Toast.makeText(getParentActivity(), messageId, Toast.LENGTH_LONG).show();
                        }
                );
        compositeDisposable.add(disposable);
    }

    private void addBottomBar(FrameLayout frameLayout) {
        // The 64dp bottom padding lets the last rows scroll clear of the bar overlaid at the
        // bottom.
        recyclerView.setPadding(0, 0, 0, AndroidUtilities.dp(64));

        Context context = frameLayout.getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // A vertical stack pinned to the bottom: a 3px reverse shadow above the button row.
        frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));

        View shadow = new View(context);
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        linearLayout.addView(shadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3));

        // Padding is 16dp left and right and 16/2 = 8dp top and bottom. buttonsContainer is
        // replaced on each call, and callers add their buttons after this returns.
        int padding = AndroidUtilities.dp(16);
        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
        buttonsContainer.setPadding(padding, padding / 2, padding, padding / 2);
        linearLayout.addView(buttonsContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void addDraftBottomBar(AutomaticaDraft draft) {
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        addBottomBar(frameLayout);

        Context context = frameLayout.getContext();
        // Weight 1 on every button makes the buttons split the leftover row width equally. With
        // two buttons, each gets an equal share of the space left after their wrapped content.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);

        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.AutomaticaRemove);
        ViewUtils.applyAutomaticaRedButtonStyle(cancelButton);
        buttonsContainer.addView(cancelButton, lp);

        // Each tap shows a confirmation dialog. Only an affirmative answer calls removeDraft; a
        // refusal maps to false. Unlike ticket removal, errors here are not caught inside the
        // chain and go to the subscriber's error callback.
        Disposable cancelDisposable = RxView.clicks(cancelButton)
                .flatMapSingle(ignored -> {
                    return Dialogs.showConfirmationDialog(this,
                            LocaleController.getString("Deletion", R.string.Deletion),
                            LocaleController.getString("DraftRemoveConfirmation", R.string.DraftRemoveConfirmation));
                })
                .flatMapSingle(ok -> {
                    if (ok) return AutomaticaRepository.removeDraft(draft.id);
                    else return Single.just(false);
                })
                .subscribe(
                        value -> {
                            Log.d(TAG, String.format("Draft removed: %s", value));
                            // Only a true result from removeDraft posts needReloadTickets to
                            // observers and closes this screen. A false result leaves the screen
                            // as it is.
                            if (value) {
                                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.needReloadTickets);
                                finishFragment();
                            }
                        },
                        error -> {
                            Log.e(TAG, "An error occurred while deleting draft:", error);
                            Rollbar.instance().error(error, "Ошибка удаления черновика.");
                        }
                );
        compositeDisposable.add(cancelDisposable);

        Button editButton = new Button(context);
        editButton.setText(R.string.AutomaticaEdit);
        ViewUtils.applyAutomaticaButtonStyle(editButton);
        buttonsContainer.addView(editButton, lp);

        // The edit target is chosen by the loaded ticket's runtime type, and presentFragment with
        // true replaces this screen in the stack. A CreateStoreTicket matches no branch, and
        // EditStoreTicket is explicitly ignored, so tapping edit on those drafts does nothing.
        Disposable editDisposable = RxView.clicks(editButton)
                .subscribe(value -> {
                            if (ticket instanceof CreateClientTicket) {
                                presentFragment(new CreateClientActivity(arguments, (CreateClientTicket) ticket, draft), true);
                            } else if (ticket instanceof EditClientTicket) {
                                presentFragment(new EditClientActivity(arguments, (EditClientTicket) ticket), true);
                            } else if (ticket instanceof EditStoreTicket) {
                                // Editing store drafts is not supported.
                            }
                        },
                        error -> {
                            Log.e(TAG, "An error occurred while opening ticket for editing:", error);
                            Rollbar.instance().error(error, "Ошибка открытия черновика для редактирования.");
                        });
        compositeDisposable.add(editDisposable);
    }

    private void addTicketBottomBar(AutomaticaTicketJson json) {
        // Only tickets whose status is need_fix, ignoring case, get a bottom bar; every other
        // status leaves the list without one.
        if (!json.status.equalsIgnoreCase("need_fix")) return;
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        addBottomBar(frameLayout);

        Context context = frameLayout.getContext();
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);

        if (!json.status.isEmpty() && json.status.equalsIgnoreCase("need_fix")) {
            Button cancelButton = new Button(context);
            cancelButton.setText(R.string.AutomaticaRemove);
            ViewUtils.applyAutomaticaRedButtonStyle(cancelButton);
            buttonsContainer.addView(cancelButton, lp);

            Disposable cancelDisposable = RxView.clicks(cancelButton)
                    .flatMapSingle(ignored -> {
                        return Dialogs.showConfirmationDialog(this,
                                LocaleController.getString("Deletion", R.string.Deletion),
                                LocaleController.getString("TicketRemoveConfirmation", R.string.TicketRemoveConfirmation));
                    })
                    .flatMapSingle(ok -> {
                        // onErrorReturn turns a failed removal into a logged, reported false. The
                        // outer click stream therefore stays alive, and the user can tap remove
                        // again.
                        if (ok)
                            return AutomaticaRepository.removeTicket(context, sessionKey, json.id)
                                    .onErrorReturn(error -> {
                                        Log.e(TAG, "An error occurred while deleting ticket:", error);
                                        // The ticket id is formatted with the default locale into
                                        // the Rollbar message.
                                        Rollbar.instance().error(error, String.format(Locale.getDefault(), "Ошибка удаления заявки на доработку (%d).", json.id));
                                        return false;
                                    });
                        else return Single.just(false);
                    })
                    .subscribe(
                            value -> {
                                // Like draft removal, a true result notifies observers with
                                // needReloadTickets and closes the screen.
                                if (value) {
                                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.needReloadTickets);
                                    finishFragment();
                                }
                            },
                            error -> Log.e(TAG, "An error occurred while clicking on delete ticket button:", error)
                    );
            compositeDisposable.add(cancelDisposable);
        }

        Button editButton = new Button(context);
        editButton.setText(R.string.AutomaticaEdit);
        ViewUtils.applyAutomaticaButtonStyle(editButton);
        buttonsContainer.addView(editButton, lp);

        // This local ticket is converted once from the JSON using the static properties, when the
        // bar is built. It is separate from the field used by drafts.
        Ticket ticket = json.fromJson(staticData.properties);
        // All four ticket kinds map to their own edit screen, each given json.id so the edit works
        // on the existing ticket.
        Disposable editDisposable = RxView.clicks(editButton)
                .subscribe(value -> {
                            if (ticket instanceof CreateClientTicket) {
                                presentFragment(new CreateClientActivity(arguments, (CreateClientTicket) ticket, json.id), true);
                            } else if (ticket instanceof EditClientTicket) {
                                presentFragment(new EditClientActivity(arguments, (EditClientTicket) ticket, json.id), true);
                            } else if (ticket instanceof CreateStoreTicket) {
                                presentFragment(new CreateStoreActivity(arguments, (CreateStoreTicket) ticket, json.id), true);
                            } else if (ticket instanceof EditStoreTicket) {
                                presentFragment(new EditStoreActivity(arguments, (EditStoreTicket) ticket, json.id), true);
                            }
                        },
                        error -> {
                            Log.e(TAG, "An error occurred while opening ticket for editing:", error);
                            Rollbar.instance().error(error, String.format(Locale.getDefault(), "Ошибка открытия заявки (%d) на доработку для редактирования.", json.id));
                        });
        compositeDisposable.add(editDisposable);
    }

    /**
     * The adapter emits clicked positions through this subject. Only positions holding a PhotoRow
     * trigger anything; every other row type is ignored.
     */
    private void handleClick(Subject<Integer> subject) {
        Disposable disposable = subject.subscribe(
                position -> {
                    // The position indexes adapter.items directly, so it has to match the list the
                    // adapter is currently displaying.
                    TicketEntitiesAdapter.Row row = adapter.items.get(position);
                    if (row instanceof TicketEntitiesAdapter.PhotoRow) {
                        TicketEntitiesAdapter.PhotoRow photoRow = (TicketEntitiesAdapter.PhotoRow) row;
                        loadPhoto(photoRow.getPhoto());
                    }
                },
                error -> Log.e(TAG, "An error occurred while clicking on item:", error)
        );
        compositeDisposable.add(disposable);
    }

    private void loadPhoto(Photo photo) {
        // Only starts the download, saved as a jpg under this account. The viewer opens later,
        // when httpFileDidLoad reaches didReceivedNotification, and a failure shows a toast there
        // instead.
        ImageLoader.getInstance().loadHttpFile(photo.url, "jpg", currentAccount);
    }
}
