/*
 * A fragment that lets the user pick an address and hands it back. On creation it reads the
 * geocoder key from the static data in its arguments. It lays out a gray panel with a RecyclerView
 * over it, then looks up the device location; setLocation geocodes that position and fills the
 * main adapter. The search field feeds a debounced Rx pipeline that fills the search adapter. The
 * two adapters take turns on the same list as search expands and collapses. onItemClick turns the
 * clicked row into an address pair for the delegate and then closes the fragment. All
 * subscriptions share one CompositeDisposable, which is disposed when the fragment is destroyed.
 */
package com.quavivia.unilever.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.AddressActivityAdapter;
import com.quavivia.unilever.adapter.AddressActivitySearchAdapter;
import com.quavivia.unilever.data.model.automatica.Static;
import com.quavivia.unilever.data.model.yandex.Yandex;
import com.quavivia.unilever.data.repository.YandexRepository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Address picker: the addresses near the device's location, or those found by the typed text,
 * both from the Yandex geocoder. The chosen address goes to the delegate as (address text,
 * "lon lat"). The map itself is not drawn; a plain panel stands in its place.
 */
public class AddressActivity extends BaseFragment {
    public static final String TAG = "AddressActivity";

    /**
     * Only permission results carrying this request code restart the location lookup.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 20;
    /**
     * In dp; converted once and used for both the panel height and the adapter's over-scroll
     * spacer, so the two always match.
     */
    private static final int MAP_HEIGHT = 200;

    public interface AddressActivityDelegate {
        void didSelectAddress(Pair<String, String> result);
    }

    /**
     * Holds the search pipeline and every location geocode, so all of them are cut off together in
     * onFragmentDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Carries the text when the search button is pressed, so it is merged into the pipeline
     * without waiting for the debounce.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    /**
     * Passed through unchanged to the AddressActivityAdapter constructor.
     */
    private final int type;

    private AddressActivityDelegate delegate;
    private String apiKey;

    private RecyclerView listView;
    private AddressActivityAdapter adapter;
    private AddressActivitySearchAdapter searchAdapter;
    private View mapView;
    private TextView mapTextView;

    /**
     * Stays null until a last known location is found; while it is null, updateSendCell and clicks
     * on the send row do nothing.
     */
    private Location location;
    /**
     * The nearest address of the location, offered by the "send selected location" row.
     */
    private Pair<String, String> selectedAddress;
    /**
     * True from the start of a location geocode until its reply. geocode() turns failures into an
     * empty list, so a reply always arrives to clear it.
     */
    private boolean geocoding;
    /**
     * The adapter keeps the "send selected location" row from its first binding on and updates
     * only that row, so it must not be asked to before.
     */
    private boolean sendCellBound;

    public AddressActivity(Bundle args, int type) {
        super(args);
        this.type = type;
    }

    public void setDelegate(AddressActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onFragmentCreate() {
        // The geocoder key comes with the static data the calling screen was given.
        apiKey = Static.decode(arguments.getString("static_data")).settings.yandex.key;
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposing stops pending searches and geocodes, so their results never reach views of a
        // destroyed fragment.
        compositeDisposable.dispose();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString("RealAddress", R.string.RealAddress));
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
                // -1 is the id the action bar reports for its back button.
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
                        // Found addresses replace the nearby ones, and the map panel is hidden.
                        mapView.setVisibility(View.GONE);
                        listView.setAdapter(searchAdapter);
                    }

                    @Override
                    public void onSearchCollapse() {
                        // Empties the results so a reopened search starts blank; no notify is
                        // needed because the list switches to the other adapter on the next lines.
                        searchAdapter.addresses.clear();
                        mapView.setVisibility(View.VISIBLE);
                        // Setting the main adapter again re-attaches its rows, so the send row
                        // passes through the attach listener and gets refreshed.
                        listView.setAdapter(adapter);
                    }

                    @Override
                    public void onSearchPressed(EditText editText) {
                        // Sent through searchSubject, so the typed query is geocoded at once
                        // without the 500 ms wait.
                        searchSubject.onNext(editText.getText().toString());
                    }
                });
        item.setSearchFieldHint(LocaleController.getString("RealAddress", R.string.RealAddress));

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView.setTag(Theme.key_windowBackgroundGray);
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        // The map's place: the list scrolls over it, its first row being a blank spacer as high.
        int mapHeight = AndroidUtilities.dp(MAP_HEIGHT);
        FrameLayout mapLayout = new FrameLayout(context);
        mapLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
        mapTextView = new TextView(context);
        mapTextView.setGravity(Gravity.CENTER);
        mapTextView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        mapTextView.setText("Карта");
        mapLayout.addView(mapTextView, new FrameLayout.LayoutParams(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        // Added before the list, so the list draws on top of the panel and its spacer row lets the
        // panel show through.
        frameLayout.addView(mapLayout, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, mapHeight, Gravity.TOP));
        mapView = mapLayout;

        adapter = new AddressActivityAdapter(context, type, 0);
        // The top spacer row gets the panel's pixel height, so the first real rows start just
        // below the panel.
        adapter.setOverScrollHeight(mapHeight);
        searchAdapter = new AddressActivitySearchAdapter(context);

        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Runs each time a row view is attached, including recycled views being shown again.
        listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.ViewHolder holder = listView.getChildViewHolder(view);
                boolean enabled;
                // Both adapters share one list, so the listener checks which one is set before
                // asking about a row.
                if (listView.getAdapter() == adapter) {
                    enabled = adapter.isEnabled(holder);
                    // View type 1 is the send-selected-location row; once it is attached,
                    // updateSendCell may start writing to it.
                    if (holder.getItemViewType() == 1) {
                        sendCellBound = true;
                        updateSendCell();
                    }
                } else {
                    enabled = searchAdapter.isEnabled(holder);
                }
                // Only rows that take clicks get a listener, which makes a view clickable.
                if (enabled) {
                    // The holder is looked up again at click time, so onItemClick sees the row's
                    // current position rather than the one it had when attached.
                    view.setOnClickListener(v -> onItemClick(listView.getChildViewHolder(v)));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pulling the list up over the map turns the section title into "nearby places".
                if (dy > 0) {
                    // dy > 0 means the content moved up, covering more of the panel.
                    adapter.setPulledUp();
                }
            }
        });

        // Typed text is geocoded after a pause in typing; the search button geocodes it at once.
        Disposable searcher = Observable.merge(
                        RxTextView.textChanges(item.getSearchField())
                                .skipInitialValue()
                                .debounce(500, TimeUnit.MILLISECONDS)
                                .map(CharSequence::toString),
                        searchSubject)
                .map(String::trim)
                .switchMapSingle(query -> query.isEmpty()
                        ? Single.just(Collections.<Pair<String, String>>emptyList())
                        : geocode(YandexRepository.geocodeByAddress(context, apiKey, query)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addresses -> {
                    // switchMapSingle drops the reply to an older query when a newer one arrives,
                    // so only the latest results are shown. Blank text such as "  " trims to ""
                    // and clears the list without a request. debounce emits off the main thread,
                    // which is why observeOn comes before the adapter is touched.
                    Log.d(TAG, String.format(Locale.getDefault(), "Addresses found: %d", addresses.size()));

                    // The adapter's own list is refilled in place, because the adapter reads rows
                    // straight from it.
                    searchAdapter.addresses.clear();
                    searchAdapter.addresses.addAll(addresses);
                    searchAdapter.notifyDataSetChanged();
                }, e -> Log.e(TAG, "An error occurred while searching addresses:", e));
        // geocode() turns request failures into an empty list, so they never reach the error
        // consumer, which would end the subscription and stop all further searches.
        compositeDisposable.add(searcher);

        // Called last because setLocation writes to the adapter and to mapTextView, which must
        // exist by then.
        findLocation();

        return fragmentView;
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // A denial leaves only the search by text.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs the whole lookup again; this time the runtime permission check in findLocation
            // passes.
            findLocation();
        }
    }

    /**
     * Takes the last known location of GPS, else of the network.
     */
    private void findLocation() {
        Activity activity = getParentActivity();
        if (activity == null) {
            // With no activity there is no way to request permission or get the location service.
            return;
        }
        // Below API 23 the manifest grant is enough. On newer versions a missing runtime grant
        // triggers a request, and the lookup resumes in onRequestPermissionsResultFragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only cached fixes are read and no updates are requested. If neither GPS nor the network
        // has a cached fix, no nearby addresses are ever loaded and only text search is left.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (lastLocation != null) {
            setLocation(lastLocation);
        } else {
            Log.w(TAG, "No location is known.");
        }
    }

    /**
     * Geocodes the location into the nearby addresses; the nearest one becomes the selected
     * address.
     */
    private void setLocation(Location newLocation) {
        location = newLocation;
        adapter.setCustomLocation(location);
        mapTextView.setText(String.format(Locale.US, "%f, %f", location.getLatitude(), location.getLongitude()));

        // Reset before the request, so the send row shows loading rather than the previous place's
        // address.
        selectedAddress = null;
        geocoding = true;
        updateSendCell();

        // The geocoder call takes latitude first, unlike the "lon lat" string that is sent to the
        // delegate.
        Disposable disposable = geocode(YandexRepository.geocodeByLocation(getParentActivity(), apiKey, location.getLatitude(), location.getLongitude()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addresses -> {
                    geocoding = false;
                    // The first result is taken as the nearest. An empty reply leaves
                    // selectedAddress null, and the send row then shows the bare coordinates.
                    selectedAddress = addresses.isEmpty() ? null : addresses.get(0);

                    adapter.addresses.clear();
                    adapter.addresses.addAll(addresses);
                    adapter.notifyDataSetChanged();
                    updateSendCell();
                }, e -> Log.e(TAG, "An error occurred while geocoding the location:", e));
        compositeDisposable.add(disposable);
    }

    /**
     * The found addresses, or none after an error, which is told in a toast.
     */
    private Single<List<Pair<String, String>>> geocode(Single<Yandex> request) {
        // Used by both the text search and the location path, so each failed request shows exactly
        // one toast.
        return request
                .map(Yandex::getAddresses)
                .onErrorReturn(e -> {
                    Log.e(TAG, "An error occurred while geocoding:", e);

                    if (getParentActivity() != null) {
                        // Volley's NetworkError, including its NoConnectionError subclass, gets
                        // the connection message. Other failures, such as a TimeoutError or a
                        // parse error, get the generic one.
                        Toast.makeText(getParentActivity(), e instanceof NetworkError
                                ? R.string.ConnectionProblems
                                : R.string.AutomaticaUnknownError, Toast.LENGTH_LONG).show();
                    }
                    // Returning an empty list instead of an error keeps the search pipeline alive
                    // and lets the location reply clear the loading state.
                    return Collections.emptyList();
                });
    }

    /**
     * Shows the nearest address on the "send selected location" row, or the loading state, or the
     * bare coordinates when no address was found.
     */
    private void updateSendCell() {
        // Skipped when there is no location yet, when the send row has never been bound, or while
        // the search adapter is shown and the row is off the list.
        if (location == null || !sendCellBound || listView.getAdapter() != adapter) {
            return;
        }
        if (selectedAddress != null) {
            adapter.setAddress(selectedAddress);
        } else {
            // For example, after an empty geocode reply selectedAddress is null and geocoding is
            // false, so the row stops loading and shows coordinates.
            adapter.setIsLoading(geocoding);
        }
    }

    private void onItemClick(RecyclerView.ViewHolder holder) {
        // NO_POSITION happens when the row is being removed, or when the data changed after layout
        // and the click would point at the wrong item.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (listView.getAdapter() == searchAdapter) {
            // The search list has no header rows, so the position indexes the found addresses
            // directly.
            select(searchAdapter.addresses.get(position));
        } else if (holder.getItemViewType() == 1) {
            // The location itself is sent, named by its nearest address; without one there is
            // nothing to send yet.
            if (location == null || adapter.getAddressName() == null) {
                return;
            }
            // The value is longitude, a space, then latitude; for example longitude 37.62 and
            // latitude 55.75 give "37.62 55.75".
            select(Pair.create(adapter.getAddressName(), location.getLongitude() + " " + location.getLatitude()));
        } else if (holder.getItemViewType() == 3) {
            // Address rows in the main adapter start at position 3, so position 3 maps to
            // addresses[0].
            select(adapter.addresses.get(position - 3));
        }
    }

    private void select(Pair<String, String> result) {
        if (delegate != null) {
            delegate.didSelectAddress(result);
        }
        // The fragment closes even when no delegate is set, in which case the choice is simply
        // discarded.
        finishFragment();
    }
}
