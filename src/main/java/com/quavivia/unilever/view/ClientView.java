/*
 * Builds a tappable search-result row: a horizontal layout holding a 4dp colour stripe and a
 * weighted text column, followed by a full-width divider. setClient fills it from a
 * SearchClientAdapter.ClientRow. It chooses the name to show, hides an empty address, colours the
 * partner line green or red, and maps the trust report to the stripe colour through ratingColor.
 * Every view is set on every call, so a reused row carries nothing over from its previous client.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.SearchClientAdapter;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Client search result row: a rating stripe at the start, then full name, INN, address and whether
 * the client is already a partner.
 */
public class ClientView extends LinearLayout {

    private View ratingView;
    private TextView fullNameView;
    private TextView innView;
    private TextView addressView;
    private TextView partnerView;

    public ClientView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(HORIZONTAL);
        TypedValue outValue = new TypedValue();
        // The platform's pressed-state background marks the row as tappable.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rowLayout.setBackgroundResource(outValue.resourceId);
        addView(rowLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ratingView = new View(context);
        // Matching the parent height stretches the stripe along the whole row, however tall the
        // text column grows.
        rowLayout.addView(ratingView, new LayoutParams(AndroidUtilities.dp(4), LayoutParams.MATCH_PARENT));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding / 2, padding, padding / 2);
        contentLayout.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the 4dp stripe.
        rowLayout.addView(contentLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        fullNameView = new TextView(context);
        fullNameView.setTextSize(16);
        fullNameView.setTypeface(Typeface.DEFAULT_BOLD);
        fullNameView.setTextColor(Theme.getColor("chats_name"));
        contentLayout.addView(fullNameView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        innView = new TextView(context);
        innView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        contentLayout.addView(innView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addressView = new TextView(context);
        addressView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
        contentLayout.addView(addressView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        partnerView = new TextView(context);
        partnerView.setTextSize(12);
        partnerView.setAllCaps(true);
        partnerView.setTypeface(Typeface.DEFAULT_BOLD);
        contentLayout.addView(partnerView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    public void setClient(SearchClientAdapter.ClientRow row) {
        // Kontur results may lack the full name; the 1C name stands in for it then.
        String name = TextUtils.isEmpty(row.getFullName()) ? row.get1cName() : row.getFullName();
        fullNameView.setText(TextUtils.isEmpty(name) ? "-" : name);
        innView.setText(String.format("%s: %s", LocaleController.getString("Inn", R.string.Inn), TextUtils.isEmpty(row.getInn()) ? "-" : row.getInn()));

        String address = row.getAddress();
        addressView.setText(address);
        // The address line is removed from layout when empty, so the row shrinks rather than
        // leaving a blank line.
        addressView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

        // setText with a resource id loads that string, so the line reads the localized partner or
        // non-partner text.
        partnerView.setText(row.isPartner() ? R.string.AutomaticaPartner : R.string.AutomaticaNotPartner);
        partnerView.setTextColor(ContextCompat.getColor(getContext(), row.isPartner() ? R.color.light_green_500 : R.color.red_500));

        // getColor turns the resource id from ratingColor into an actual colour; for example, a
        // report of "Green" gives light_green_500 and null gives gray_200.
        ratingView.setBackgroundColor(ContextCompat.getColor(getContext(), ratingColor(row.getTrustReport())));
    }

    /**
     * The same colours as RatingLayout: red, yellow and green reports, ignoring case; anything else
     * has no rating.
     */
    private static int ratingColor(String rating) {
        if ("red".equalsIgnoreCase(rating)) {
            return R.color.red_500;
        } else if ("yellow".equalsIgnoreCase(rating)) {
            return R.color.amber_500;
        } else if ("green".equalsIgnoreCase(rating)) {
            return R.color.light_green_500;
        }
        // Null also ends up here, since equalsIgnoreCase on a constant returns false for a null
        // argument.
        return R.color.gray_200;
    }
}
