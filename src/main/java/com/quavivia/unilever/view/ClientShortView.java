/*
 * Shows a client header made of a bold full name, an INN line and an optional KPP line over a 1px
 * divider. ClientViewInterface is the shape of client data passed in, and setClient reads only its
 * name, INN and KPP. Empty values show as "-" so those lines keep their place. The KPP line is the
 * exception and is hidden instead.
 */
package com.quavivia.unilever.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavivia.automatica.R;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Short client header of the ticket forms: full name, INN and, when known, KPP.
 */
public class ClientShortView extends LinearLayout {

    /**
     * Client data the forms read; implemented by full clients and client tickets.
     */
    public interface ClientViewInterface {

        String getFullName();

        String getInn();

        String getTrustReport();

        String get1CName();

        String getActivityType();

        String getSubjectCode();

        String getKpp();

        /**
         * An individual entrepreneur has a 12-digit INN, a legal entity a 10-digit one.
         */
        default boolean isIp() {
            String inn = getInn();
            // Only the length is checked, so any 12-character value counts as an entrepreneur
            // whatever its characters; null and every other length give false.
            return inn != null && inn.length() == 12;
        }
    }

    private TextView fullNameView;
    private TextView innView;
    private TextView kppView;

    public ClientShortView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        LinearLayout contentLayout = new LinearLayout(context);
        int padding = AndroidUtilities.dp(16);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setOrientation(VERTICAL);
        // Padding goes on an inner layout rather than on this view, so the divider added after it
        // spans the full width with no inset.
        addView(contentLayout, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fullNameView = new TextView(context);
        fullNameView.setTextSize(16);
        fullNameView.setTypeface(Typeface.DEFAULT_BOLD);
        fullNameView.setTextColor(Theme.getColor("chats_name"));
        contentLayout.addView(fullNameView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        innView = new TextView(context);
        innView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        contentLayout.addView(innView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        kppView = new TextView(context);
        kppView.setTextColor(ContextCompat.getColor(context, R.color.gray_700));
        // Hidden until setKpp receives a non-empty KPP.
        kppView.setVisibility(View.GONE);
        contentLayout.addView(kppView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
        addView(divider, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * client must be non-null. Each call resets all three lines, including hiding the KPP line
     * when the new client has none.
     */
    public void setClient(ClientViewInterface client) {
        setFullName(client.getFullName());
        setInn(client.getInn());
        setKpp(client.getKpp());
    }

    public void setFullName(String fullName) {
        // Null and empty both show "-", since TextUtils.isEmpty treats them alike.
        fullNameView.setText(TextUtils.isEmpty(fullName) ? "-" : fullName);
    }

    public void setInn(String inn) {
        // Formats the line as label, colon, value, so an empty INN gives the label followed by ":
        // -".
        innView.setText(String.format("%s: %s", LocaleController.getString("Inn", R.string.Inn), TextUtils.isEmpty(inn) ? "-" : inn));
    }

    private void setKpp(String kpp) {
        // Individual entrepreneurs have no KPP, so the line is shown only when there is one.
        if (TextUtils.isEmpty(kpp)) {
            kppView.setVisibility(View.GONE);
        } else {
            kppView.setText(String.format("%s: %s", LocaleController.getString("KPP", R.string.KPP), kpp));
            kppView.setVisibility(View.VISIBLE);
        }
    }
}
