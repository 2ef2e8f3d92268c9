/*
 * Builds the rows of an address-picking list from locationType, the inherited searching flag and
 * the addresses list. Each position maps to a view type: 0 spacer, 1 send-location cell, 2 section
 * header, 3 address, 4 loading, 5 powered cell, 6 live-location send cell, 7 live-location cell.
 * getItemCount, getItemViewType and onBindViewHolder must agree on these positions. Binding the
 * type-1 row stores its cell, which setIsLoading and setAddress then retitle, so that row must
 * have been bound before either is called.
 */
package com.quavivia.unilever.adapter;

import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.automatica.R;
import com.quavivia.unilever.view.AddressCell;
import com.quavivia.unilever.view.AddressPoweredCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LocationController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Adapters.BaseLocationAdapter;
import org.telegram.ui.Cells.EmptyCell;
import org.telegram.ui.Cells.GraySectionCell;
import org.telegram.ui.Cells.LocationLoadingCell;
import org.telegram.ui.Cells.SendLocationCell;
import org.telegram.ui.Cells.SharingLiveLocationCell;
import org.telegram.ui.Components.RecyclerListView;

public class AddressActivityAdapter extends BaseLocationAdapter {

    private Context mContext;
    private Location gpsLocation;
    private Location customLocation;
    private boolean pulledUp;
    private int overScrollHeight;
    private SendLocationCell sendLocationCell;
    private String addressName;

    /**
     * Captured once at construction and used only for the LocationController lookup in isEnabled.
     */
    private int currentAccount = UserConfig.selectedAccount;
    private int locationType;
    private TLRPC.TL_channelLocation chatLocation;
    private long dialogId;

    /**
     * Only each pair's first string is displayed or kept as the address name. Callers fill this
     * list and must notify the adapter themselves.
     */
    public final List<Pair<String, String>> addresses = new ArrayList<>();

    public AddressActivityAdapter(Context context, int type, long did) {
        mContext = context;
        locationType = type;
        dialogId = did;
    }

    public void setOverScrollHeight(int value) {
        overScrollHeight = value;
    }

    public void setCustomLocation(Location location) {
        customLocation = location;
    }

    public String getAddressName() {
        return addressName;
    }

    @Override
    public int getItemCount() {
        // Types 5 and 4 show exactly two rows: the spacer and one live-location or send cell.
        if (locationType == 5) {
            return 2;
        } else if (locationType == 4) {
            return 2;
        } else if (searching || addresses.isEmpty()) {
            // While searching or with no addresses, type 0 gets spacer, send cell, header and
            // loading (4 rows). The other types get 5.
            return locationType == 0 ? 4 : 5;
        } else {
            // The header rows (4 for type 1, 3 otherwise) plus the addresses plus one powered row.
            // For example, type 0 with 3 addresses gives 3 + 3 + 1 = 7 rows, with the powered row
            // at position 6.
            return (locationType == 1 ? 4 : 3) + addresses.size() + (addresses.isEmpty() ? 0 : 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout view;
        switch (viewType) {
            case 0:
                view = new EmptyCell(mContext);
                break;
            case 1:
                view = new SendLocationCell(mContext, false);
                break;
            case 2:
                view = new GraySectionCell(mContext);
                break;
            case 3:
                view = new AddressCell(mContext);
                break;
            case 4:
                view = new LocationLoadingCell(mContext);
                break;
            case 5:
                view = new AddressPoweredCell(mContext);
                break;
            case 6:
                view = new SendLocationCell(mContext, true);
                ((SendLocationCell) view).setDialogId(dialogId);
                break;
            case 7:
            default:
                // The third argument is 16 for types 4 and 5 and 54 for every other type.
                view = new SharingLiveLocationCell(mContext, true, locationType == 4 || locationType == 5 ? 16 : 54);
                break;
        }
        return new RecyclerListView.Holder(view);
    }

    public void setPulledUp() {
        // Runs only once per adapter. Later calls change nothing, because pulledUp is never reset
        // here.
        if (pulledUp) {
            return;
        }
        pulledUp = true;
        // Refreshes only the section header: position 2 for type 0, 3 otherwise. It is posted to
        // the UI thread, so callers on other threads can use it.
        AndroidUtilities.runOnUIThread(() -> notifyItemChanged(locationType == 0 ? 2 : 3));
    }

    public boolean isPulledUp() {
        return pulledUp;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                EmptyCell emptyCell = (EmptyCell) holder.itemView;
                // The spacer's height comes from setOverScrollHeight, so that value must be set
                // before this row is bound.
                emptyCell.setHeight(overScrollHeight);
                break;
            case 1: {
                // The cell is kept so that setIsLoading and setAddress can change its text later.
                sendLocationCell = (SendLocationCell) holder.itemView;
                break;
            }
            case 2: {
                GraySectionCell sectionCell = (GraySectionCell) holder.itemView;
                // The header text switches to the nearby-places title once setPulledUp has run.
                if (pulledUp) {
                    sectionCell.setText(LocaleController.getString("AutomaticaNearbyPlaces", R.string.AutomaticaNearbyPlaces));
                } else {
                    sectionCell.setText(LocaleController.getString("AutomaticaShowNearbyPlaces", R.string.AutomaticaShowNearbyPlaces));
                }
                break;
            }
            case 3: {
                AddressCell cell = (AddressCell) holder.itemView;
                // Addresses start below the section header: at position 3, or 4 for type 1. The
                // shown number is 1-based, so the first address is number 1.
                int index = position - (locationType == 1 ? 4 : 3);
                cell.setAddress(index + 1, addresses.get(index).first, true);
                break;
            }
            case 4: {
                LocationLoadingCell cell = (LocationLoadingCell) holder.itemView;
                cell.setLoading(searching);
                break;
            }
            case 6: {
                SendLocationCell sendLocationCell = (SendLocationCell) holder.itemView;
                sendLocationCell.setHasLocation(gpsLocation != null);
                break;
            }
            case 7: {
                SharingLiveLocationCell cell = (SharingLiveLocationCell) holder.itemView;
                if (chatLocation != null) {
                    cell.setDialog(dialogId, chatLocation);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the spacer. For types 5 and 4 every later position is the single
        // live-location or send cell.
        if (position == 0) {
            return 0;
        } else if (locationType == 5) {
            return 7;
        } else if (locationType == 4) {
            return 1;
        }
        if (locationType == 1) {
            if (position == 1) {
                return 1;
            } else if (position == 2) {
                return 6;
            } else if (position == 3) {
                return 2;
            } else if (searching || (!searching && addresses.isEmpty())) {
                return 4;
            } else if (position == addresses.size() + 4) {
                return 5;
            }
        } else {
            if (position == 1) {
                return 1;
            } else if (position == 2) {
                return 2;
            } else if (searching || (!searching && addresses.isEmpty())) {
                return 4;
            } else if (position == addresses.size() + 3) {
                return 5;
            }
        }
        // Anything not matched above is an address row, indexed in onBindViewHolder by its offset
        // from the header.
        return 3;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        int type = holder.getItemViewType();
        if (type == 6) {
            // The live-location send row can be tapped only when LocationController has sharing
            // info for this dialog or a GPS location is set.
            return LocationController.getInstance(currentAccount).getSharingLocationInfo(dialogId) != null || gpsLocation != null;
        } else if (type == 1 || type == 3 || type == 7) {
            return true;
        }
        // The spacer, header, loading and powered rows are not tappable.
        return false;
    }

    public void setIsLoading(boolean value) {
        if (value) {
            // The send cell must already be bound, since sendLocationCell is assigned only in
            // onBindViewHolder.
            sendLocationCell.setText(
                    LocaleController.getString("AutomaticaAddressInProgress", R.string.AutomaticaAddressInProgress),
                    LocaleController.getString("AutomaticaLoading", R.string.AutomaticaLoading)
            );
        } else {
            // setCustomLocation must have been called first. Locale.US makes the decimal separator
            // a dot, and %f prints six decimals, so (1.5, 2.25) becomes "(1.500000,2.250000)".
            sendLocationCell.setText(
                    LocaleController.getString("AutomaticaSendSelectedLocation", R.string.AutomaticaSendSelectedLocation),
                    String.format(Locale.US, "(%f,%f)", customLocation.getLatitude(), customLocation.getLongitude())
            );
        }
    }

    public void setAddress(Pair<String, String> address) {
        // The first string is also stored, so getAddressName returns the address currently shown
        // on the send cell.
        addressName = address.first;
        sendLocationCell.setText(
                LocaleController.getString("AutomaticaSendSelectedLocation", R.string.AutomaticaSendSelectedLocation),
                address.first
        );
    }

}
