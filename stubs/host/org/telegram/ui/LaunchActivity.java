// Stand-in for the host messenger app's LaunchActivity: the Activity that shows the plug-in's
// fragments, starting with ClientsActivity; only the members this plug-in calls, plus accessors.
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavivia.ProjectSettings;
import com.quavivia.unilever.activity.ClientsActivity;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LaunchActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {

    public static final String TAG = "LaunchActivity";

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    // Each fragment's page: its action bar above its view.
    private final HashMap<BaseFragment, View> pages = new HashMap<>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.needSetDayNightTheme);

        // The service name is a setting: System property "automatica.service".
        String service = System.getProperty("automatica.service", "unilever");
        // Here savedInstanceState restores no fragment, so the stack always starts from
        // ClientsActivity; the host's activity rebuilds its last fragment from the saved state.
        presentFragment(new ClientsActivity(service));

        // The project of a pin: the saved one is applied; a pin given in the settings (System
        // property "pin") that is not the saved one's is fetched, saved and applied.
        ProjectSettings saved = ProjectSettings.restore();
        if (saved != null) {
            saved.applyTheme();
        }
        String pin = System.getProperty("pin", "");
        if (!pin.isEmpty() && (saved == null || !pin.equals(saved.getPin()))) {
            ProjectSettings.getProjectSettings(this, pin).subscribe(settings -> {
                settings.save();
                settings.applyTheme();
            }, e -> Log.e(TAG, "The project settings of the pin are not fetched", e));
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.needSetDayNightTheme);
        // Every fragment left is destroyed, top first.
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            fragmentsStack.get(i).onFragmentDestroy();
        }
        fragmentsStack.clear();
        pages.clear();
        super.onDestroy();
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    /**
     * Shows the fragment on top of the stack; with removeLast the fragment under it is destroyed.
     * Returns false when the fragment refuses to be created.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null) {
            return false;
        }
        fragment.setParentActivity(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentActivity(null);
            return false;
        }
        BaseFragment previous = getLastFragment();

        View view = fragment.createView(this);
        ActionBar actionBar = fragment.getActionBar();
        // A fragment may have put the action bar into its own view; it goes above the view instead.
        if (actionBar.getParent() != null) {
            ((ViewGroup) actionBar.getParent()).removeView(actionBar);
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // The bar is always 56 dp here, while the host's action bar height changes with device and
        // orientation.
        page.addView(actionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(56)));
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (previous != null) {
            previous.onPause();
            View previousPage = pages.get(previous);
            if (previousPage != null) {
                previousPage.setVisibility(View.GONE);
            }
        }
        fragmentsStack.add(fragment);
        pages.put(fragment, page);
        container.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fragment.onResume();

        if (removeLast && previous != null) {
            removeFragment(previous);
        }
        return true;
    }

    /**
     * Destroys the top fragment and shows the one under it; the activity finishes with the last.
     */
    public void finishFragment() {
        BaseFragment top = getLastFragment();
        if (top == null) {
            return;
        }
        top.onPause();
        removeFragment(top);
        BaseFragment next = getLastFragment();
        if (next == null) {
            finish();
            return;
        }
        View page = pages.get(next);
        if (page != null) {
            page.setVisibility(View.VISIBLE);
        }
        next.onResume();
    }

    private void removeFragment(BaseFragment fragment) {
        fragment.onFragmentDestroy();
        fragmentsStack.remove(fragment);
        View page = pages.remove(fragment);
        if (page != null) {
            container.removeView(page);
        }
    }

    /**
     * Back goes to the top fragment's action bar as its back button, else closes the fragment.
     */
    @Override
    public void onBackPressed() {
        BaseFragment top = getLastFragment();
        if (top == null) {
            super.onBackPressed();
            return;
        }
        ActionBar actionBar = top.getActionBar();
        if (actionBar == null || !actionBar.onBackPressed()) {
            finishFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.saveSelfArgs(outState);
        }
    }

    /**
     * A new theme recolours the action bars.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The theme passed in args is ignored here and only the action bars are recoloured; the
        // host's activity switches to that theme.
        if (id == NotificationCenter.needSetDayNightTheme) {
            int color = Theme.getColor(Theme.key_actionBarDefault);
            for (BaseFragment fragment : fragmentsStack) {
                if (fragment.getActionBar() != null) {
                    fragment.getActionBar().setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * A dialog telling that an app update is available. A mandatory one cannot be closed; the
     * update button opens nothing, as no store is reachable, and closes an optional one.
     */
    public static Dialog buildUpdateDialog(Activity activity, boolean mandatory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Доступно обновление");
        if (mandatory) {
            builder.setMessage("Вышла новая версия приложения. Чтобы продолжить работу, обновите приложение.");
        } else {
            builder.setMessage("Вышла новая версия приложения. Рекомендуем обновить приложение.");
            builder.setNegativeButton("Позже", null);
        }
        builder.setPositiveButton("Обновить", null);
        AlertDialog dialog = builder.create();
        if (mandatory) {
            dialog.setCancelable(false);
            // The update button must not close a mandatory dialog, so its click is replaced on the
            // button, which exists once the dialog is created.
            dialog.create();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(v -> Log.d(TAG, "No app store is reachable to update from."));
        }
        return dialog;
    }
}
