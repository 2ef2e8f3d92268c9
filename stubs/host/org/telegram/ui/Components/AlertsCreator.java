// Stand-in for the host messenger app's AlertsCreator: only the members this plug-in calls.
package org.telegram.ui.Components;

import android.app.Dialog;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class AlertsCreator {

    /**
     * Shows the fragment an alert with the title, the text and an OK button.
     */
    public static Dialog showSimpleAlert(BaseFragment fragment, String title, String text) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        return fragment.showDialog(builder.create());
    }
}
