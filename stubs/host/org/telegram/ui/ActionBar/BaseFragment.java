// Stand-in for the host messenger app's BaseFragment: only the members this plug-in calls.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

/**
 * A screen shown by {@link LaunchActivity}, which runs its lifecycle: onFragmentCreate,
 * createView, onResume, onPause and onFragmentDestroy.
 */
public class BaseFragment {

    private static int lastClassGuid;

    protected ActionBar actionBar;
    protected View fragmentView;
    protected Bundle arguments;
    protected int currentAccount = UserConfig.selectedAccount;
    // A number unique to each fragment.
    protected int classGuid;
    protected Dialog visibleDialog;

    private LaunchActivity parentActivity;

    public BaseFragment() {
        classGuid = nextClassGuid();
    }

    public BaseFragment(Bundle args) {
        this();
        arguments = args;
    }

    private static synchronized int nextClassGuid() {
        return ++lastClassGuid;
    }

    /**
     * Attaches the fragment to the activity and gives it an action bar, made before createView.
     */
    public void setParentActivity(LaunchActivity activity) {
        parentActivity = activity;
        if (activity != null && actionBar == null) {
            actionBar = new ActionBar(activity);
        }
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    /**
     * Shows the dialog in place of the one showing and keeps it as visibleDialog.
     */
    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentActivity == null || parentActivity.isFinishing()) {
            return null;
        }
        if (visibleDialog != null && visibleDialog != dialog && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        // An AlertDialog clears visibleDialog when dismissed; other dialogs stay referenced, not showing.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).owner = this;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    public void dismissCurrentDialig() {
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = null;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && parentActivity.presentFragment(fragment);
    }

    /**
     * With removeLast the presenting screen is closed once the new one is shown.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentActivity != null && parentActivity.presentFragment(fragment, removeLast);
    }

    /**
     * Closes this fragment when it is the top one.
     */
    public void finishFragment() {
        if (parentActivity != null && parentActivity.getLastFragment() == this) {
            parentActivity.finishFragment();
        }
    }

    /**
     * Returning false keeps the fragment from being shown.
     */
    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public View createView(Context context) {
        return null;
    }

    public void saveSelfArgs(Bundle args) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }
}
