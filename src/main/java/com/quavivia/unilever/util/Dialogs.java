/*
 * Shows dialogs over a fragment's parent activity and, for the interactive ones, returns the
 * user's answer as an RxJava Single. Each method first checks that the fragment has an activity.
 * If it has none, nothing is shown and a fixed outcome results: null, a no-op, a Single that never
 * completes, or false. The Single-based dialogs are built inside Single.create, so nothing appears
 * until a subscriber arrives, and each subscription opens a new dialog. Button or row callbacks
 * emit the result, and a dismiss listener emits a fallback value or an error so the Single
 * finishes when the dialog closes.
 */
package com.quavivia.unilever.util;

import android.app.DatePickerDialog;
import android.app.Dialog;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavivia.automatica.R;
import com.quavivia.unilever.adapter.ChoicesDialogAdapter;
import com.quavivia.unilever.data.model.automatica.Dictionary;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class Dialogs {

    /**
     * Returns null when the fragment is detached. Otherwise it returns an AlertDialog built with
     * type 3 that cannot be cancelled.
     */
    public static Dialog createProgressDialog(BaseFragment fragment) {
        if (fragment.getParentActivity() == null) {
            return null;
        }
        AlertDialog progressDialog = new AlertDialog(fragment.getParentActivity(), 3);
        progressDialog.setCanCacnel(false);
        return progressDialog;
    }

    public static void showProgressAlert(BaseFragment fragment) {
        if (fragment.getParentActivity() == null) {
            return;
        }
        // The check above keeps showDialog from receiving the null that createProgressDialog
        // returns for a detached fragment.
        fragment.showDialog(createProgressDialog(fragment));
    }

    /**
     * Emits the index of the tapped row, and closing without a tap fails with
     * IllegalStateException. A detached fragment gets Single.never(), so a subscriber waits with
     * no result.
     */
    public static Single<Integer> showChoicesDialog(BaseFragment fragment,
                                                    String title,
                                                    List<Triple<String, String, String>> items) {
        if (fragment.getParentActivity() == null) {
            return Single.never();
        }

        return Single.create(emitter -> {
            ChoicesDialogAdapter adapter = new ChoicesDialogAdapter(items);
            RecyclerView recyclerView = new RecyclerView(fragment.getParentActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getParentActivity()));
            recyclerView.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
            builder.setTitle(title);
            builder.setView(recyclerView);

            AlertDialog dialog = builder.create();

            // This also fires after a successful pick, because the row handler dismisses the
            // dialog. By then onSuccess has disposed the emitter, so the pick is not turned into
            // an error.
            dialog.setOnDismissListener(dlg -> {
                if (!emitter.isDisposed()) {
                    emitter.onError(new IllegalStateException("Choices Dialog is dismissed."));
                }
            });

            // Success is emitted before dismiss so the dismiss listener finds the emitter already
            // disposed.
            adapter.setListener((dlg, pos) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(pos);
                }

                dialog.dismiss();
            });

            fragment.showDialog(dialog);
        });
    }

    public static Single<Integer> showItemsDialog(BaseFragment fragment,
                                                  String title,
                                                  Collection<String> items) {
        // Each string becomes a triple with empty second and third fields, in the collection's
        // iteration order. For example, ["A", "B"] becomes [(A,"",""), (B,"","")], and tapping B
        // emits 1.
        return Single.just(items)
                .flatMapObservable(i -> Observable
                        .fromIterable(i)
                        .map(s -> Triple.create(s, "", ""))
                )
                .toList()
                .flatMap(i -> Dialogs.showChoicesDialog(fragment, title, i));
    }

    public static Single<Integer> showDictionaryItemsDialog(BaseFragment fragment,
                                                            String title,
                                                            Collection<Dictionary.Item> items) {
        // Maps each item to its name and reuses showItemsDialog. The emitted index follows the
        // collection's iteration order, so callers need a stable order to map the index back to an
        // item.
        return Single.just(items)
            .flatMapObservable(i -> Observable
                    .fromIterable(i)
                    .map(s -> s.name)
            )
            .toList()
            .flatMap(i -> Dialogs.showItemsDialog(fragment, title, i));
    }

    public static void showMessageAlert(BaseFragment fragment, int titleRes, int messageRes) {
        if (fragment.getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(fragment.getParentActivity().getString(titleRes));
        builder.setMessage(fragment.getParentActivity().getString(messageRes));
        // A button with a null listener only closes the dialog, and nothing is reported back.
        builder.setNegativeButton(LocaleController.getString("AutomaticaClose", R.string.AutomaticaClose), null);
        fragment.showDialog(builder.create());
    }

    public static void showMessageAlert(BaseFragment fragment, String title, String message) {
        if (fragment.getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Same as the resource-based overload, with the title and message taken as given.
        builder.setNegativeButton(LocaleController.getString("AutomaticaClose", R.string.AutomaticaClose), null);
        fragment.showDialog(builder.create());
    }

    /**
     * Resolves to true for the positive button and false for close or any other dismissal. Unlike
     * showChoicesDialog, a detached fragment resolves to false at once instead of never
     * completing.
     */
    public static Single<Boolean> showSingleActionAlert(BaseFragment fragment,
                                                         String title,
                                                         String message,
                                                         String positiveText) {
        if (fragment.getParentActivity() == null) {
            return Single.just(false);
        }
        return Single.create(emitter -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(LocaleController.getString("AutomaticaClose", R.string.AutomaticaClose), (dialog, which) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(false);
                }
            });
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(true);
                }
            });

            Dialog dialog = builder.create();
            // Dismissal also follows a button click. The click's onSuccess has already disposed
            // the emitter, so the button's value stands and this false is ignored.
            dialog.setOnDismissListener(d -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(false);
                }
            });

            fragment.showDialog(dialog);
        });
    }

    /**
     * Same flow as showSingleActionAlert, with fixed cancel and yes labels: yes gives true, and
     * cancel or dismissal gives false.
     */
    public static Single<Boolean> showConfirmationDialog(BaseFragment fragment, String title, String message) {
        if (fragment.getParentActivity() == null) {
            return Single.just(false);
        }
        return Single.create(emitter -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(LocaleController.getString("Automatica_Cancel", R.string.Automatica_Cancel), (dialog, which) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(false);
                }
            });
            builder.setPositiveButton(LocaleController.getString("Yes", R.string.Yes), (dialog, which) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(true);
                }
            });

            Dialog dialog = builder.create();
            // Runs after either button as well, and only has an effect when the dialog closes
            // without a button.
            dialog.setOnDismissListener(d -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(false);
                }
            });

            fragment.showDialog(dialog);
        });
    }

    /**
     * Emits the picked date as "yyyy-MM-dd", with the picker opened on today's date. Closing
     * without picking fails with IllegalStateException, and a detached fragment gets
     * Single.never().
     */
    public static Single<String> showDateDialog(BaseFragment fragment) {
        if (fragment.getParentActivity() == null) {
            return Single.never();
        }

        return Single.create(emitter -> {
            Calendar c = Calendar.getInstance();

            DatePickerDialog dialog = new DatePickerDialog(
                    fragment.getParentActivity(),
                    (v, y, m, d) -> {
                        if (!emitter.isDisposed()) {
                            // Starts from the current moment and overrides only the year, month
                            // and day. The picker's month is zero-based like Calendar.MONTH, and
                            // the leftover time fields are not formatted.
                            Calendar picked = Calendar.getInstance();
                            picked.set(Calendar.YEAR, y);
                            picked.set(Calendar.MONTH, m);
                            picked.set(Calendar.DAY_OF_MONTH, d);

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            emitter.onSuccess(format.format(picked.getTime()));
                        }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)
            );

            // Once a date has been emitted the emitter is disposed, so a later dismissal does not
            // become an error.
            dialog.setOnDismissListener(d -> {
                if (!emitter.isDisposed()) {
                    emitter.onError(new IllegalStateException("DatePickerDialog is dismissed."));
                }
            });

            fragment.showDialog(dialog);
        });
    }
}
