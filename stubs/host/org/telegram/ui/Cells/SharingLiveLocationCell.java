// Stand-in for the host messenger app's SharingLiveLocationCell: only the members this plug-in calls.
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

/** A row for a chat's location; padding is the text's left inset in dp. */
public class SharingLiveLocationCell extends FrameLayout {

    private final TextView textView;

    public SharingLiveLocationCell(Context context, boolean isLocation, int padding) {
        super(context);

        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setPadding(AndroidUtilities.dp(padding), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setDialog(long dialogId, TLRPC.TL_channelLocation chatLocation) {
        textView.setText(String.format("Геопозиция чата %d", dialogId));
    }
}
