/*
 * Base screen for editing a client ticket entity that lets the user attach photos, upload them and
 * manage the attached list. Photos come from the attach menu or from a camera result. Each one is
 * uploaded through AutomaticaRepository, and every successful URL is stored in the ticket's photos
 * map keyed by local path, after which the row list is rebuilt. Tapping a row with a remote URL
 * starts an ImageLoader download whose completion arrives through NotificationCenter and opens
 * PhotoViewer; other rows open the local file directly. Row subscriptions live in their own
 * container, cleared on every rebuild, while uploads and form-field subscriptions use the
 * inherited compositeDisposable.
 */
package com.quavivia.unilever.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.rollbar.android.Rollbar;
import com.quavivia.automatica.R;
import com.quavivia.unilever.data.model.automatica.ClientTicket;
import com.quavivia.unilever.data.model.automatica.Property;
import com.quavivia.unilever.data.model.automatica.UploadedPhoto;
import com.quavivia.unilever.data.repository.AutomaticaRepository;
import com.quavivia.unilever.util.Dialogs;
import com.quavivia.unilever.view.ButtonView;
import com.quavivia.unilever.view.EditTextView;
import com.quavivia.unilever.view.RemovableTextView;
import com.quavivia.unilever.view.SectionView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.PhotoViewer;

public abstract class ClientEntityActivity extends EntityActivity implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Kept apart from compositeDisposable so initPhotos can drop all row click subscriptions on
     * each rebuild without cancelling running uploads or form-field listeners.
     */
    private final CompositeDisposable photosCompositeDisposable = new CompositeDisposable();

    /**
     * Created in createView; initPhotos calls removeAllViews on it, so it must exist before
     * initPhotos runs.
     */
    protected LinearLayout photosContainer;

    /**
     * Created lazily by createChatAttachView and reused; uploadPhoto sets it back to null after
     * dismissing it, so the next openAttachMenu builds a fresh one.
     */
    private ChatAttachAlert chatAttachAlert;
    /**
     * Nulled either by the dialog's own dismiss listener or by dismissProgressDialog, so a
     * non-null value means a dialog that may still be showing.
     */
    private Dialog progressDialog;

    /**
     * Static and post-decremented per created entry, so entries get distinct negative ids across
     * every instance: the first gets -1, the next -2, and so on.
     */
    private static int lastImageId = -1;

    /**
     * Path of the camera photo
     */
    private String currentPicturePath;

    /**
     * Empty provider handed to every openPhotoForView call.
     */
    private PhotoViewer.PhotoViewerProvider photoViewerProvider = new PhotoViewer.EmptyPhotoViewerProvider();

    public ClientEntityActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {

        // Both events are needed because initPhotos starts http downloads and only learns their
        // outcome through these notifications.
        NotificationCenter.getInstance(getCurrentAccount()).addObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(getCurrentAccount()).addObserver(this, NotificationCenter.httpFileDidFailedLoad);

        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Disposes the photo-row subscriptions before the observers are removed.
        photosCompositeDisposable.dispose();

        NotificationCenter.getInstance(getCurrentAccount()).removeObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(getCurrentAccount()).removeObserver(this, NotificationCenter.httpFileDidFailedLoad);

        super.onFragmentDestroy();
    }

    @Override
    public void saveSelfArgs(Bundle outState) {
        // Written only while a camera capture is pending, under the key "path".
        if (currentPicturePath != null) {
            outState.putString("path", currentPicturePath);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {

        // args[0] is the URL and args[1] the local file path; String.valueOf turns a null argument
        // into the text "null" rather than throwing. The downloaded file is shown as a one-entry
        // list opened at index 0.
        if (id == NotificationCenter.httpFileDidLoad) {
            final String url = String.valueOf(args[0]);
            final String path = String.valueOf(args[1]);
            Log.d(TAG, String.format("Http file successfully loaded. Args: %s, %s", url, path));

            final MediaController.PhotoEntry photoEntry = createPhotoEntry(path);
            PhotoViewer.getInstance().setParentActivity(getParentActivity());

            final ArrayList<Object> entries = new ArrayList<>();
            entries.add(photoEntry);
            PhotoViewer.getInstance().openPhotoForView(entries, 0, photoViewerProvider, null);
        } else if (id == NotificationCenter.httpFileDidFailedLoad) {
            // A failed download only logs the argument count and shows a toast.
            Log.e(TAG, String.format("Failed to load an http file. Args size: %d", args.length));
            Toast.makeText(getParentActivity(), R.string.PhotoLoadFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View createView(Context context) {
        // Built before super.createView so the container is ready for any later initPhotos call.
        photosContainer = new LinearLayout(context);
        photosContainer.setOrientation(LinearLayout.VERTICAL);

        return super.createView(context);
    }

    private void createChatAttachView() {
        // Without a parent activity no alert is created, and chatAttachAlert keeps its previous
        // value.
        if (getParentActivity() == null) {
            return;
        }

        if (chatAttachAlert == null) {
            chatAttachAlert = new ChatAttachAlert(getParentActivity(), this) {

                @Override
                public void dismissInternal() {
                    super.dismissInternal();
                }
            };
            chatAttachAlert.setDelegate(new ChatAttachAlert.ChatAttachViewDelegate() {
                @Override
                public void didPressedButton(int button, boolean arg, boolean notify, int scheduleDate, boolean forceDocument) {
                    if (getParentActivity() == null || chatAttachAlert == null) {
                        return;
                    }
                    // && binds tighter than ||, so buttons 8 and 7 always enter this branch, while
                    // button 4 enters only with a non-empty selection; every other case goes to
                    // dismissWithButtonClick. Button 8 leaves the alert open.
                    if (button == 8 || button == 7 || button == 4 && !chatAttachAlert.getSelectedPhotos().isEmpty()) {
                        if (button != 8) {
                            chatAttachAlert.dismiss();
                        }

                        final HashMap<Object, Object> selectedPhotos = chatAttachAlert.getSelectedPhotos();
                        final ArrayList<Object> selectedPhotosOrder = chatAttachAlert.getSelectedPhotosOrder();
                        if (!selectedPhotos.isEmpty()) {
                            Log.d(TAG, "Selected photo entries: " + selectedPhotos.size());

                            final Collection<MediaController.PhotoEntry> selectedPhotoEntries = new ArrayList<>();
                            // Walks the selection in the order the user picked, looking each key
                            // up in the map. A missing entry or a video aborts the whole batch
                            // with an alert, so nothing from that selection is uploaded.
                            for (int a = 0; a < selectedPhotosOrder.size(); a++) {
                                MediaController.PhotoEntry photoEntry = (MediaController.PhotoEntry) selectedPhotos.get(selectedPhotosOrder.get(a));
                                if (photoEntry == null) {
                                    Dialogs.showMessageAlert(ClientEntityActivity.this,
                                            R.string.Attention, R.string.AttachPhotoFailure);
                                    return;
                                }

                                SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
                                if (photoEntry.imagePath != null) {
                                    info.path = photoEntry.imagePath;
                                } else if (photoEntry.path != null) {
                                    info.path = photoEntry.path;
                                }
                                info.isVideo = photoEntry.isVideo;
                                if (info.isVideo) {
                                    Dialogs.showMessageAlert(ClientEntityActivity.this,
                                            R.string.Attention, R.string.OnlyPhotosAllowed);
                                    return;
                                }

                                selectedPhotoEntries.add(photoEntry);
                                // The entry is queued first and reset afterwards; uploadPhoto
                                // later reads its path.
                                photoEntry.reset();
                            }

                            uploadPhoto(selectedPhotoEntries);
                        }
                    } else if (chatAttachAlert != null) {
                        chatAttachAlert.dismissWithButtonClick(button);
                    }
                }

                @Override
                public void onCameraOpened() {
                    Log.i(TAG, "Camera opened!");
                }

                @Override
                public void needEnterComment() {
                    // Changes the window's soft-input adjust mode for this fragment and forces a
                    // relayout of the fragment view.
                    AndroidUtilities.setAdjustResizeToNothing(getParentActivity(), classGuid);
                    fragmentView.requestLayout();
                }

                @Override
                public void didSelectBot(TLRPC.User user) {
                }

                @Override
                public View getRevealView() {
                    return null;
                }
            });
        }
    }

    /**
     * The null check here guarantees createChatAttachView builds the alert, so chatAttachAlert is
     * non-null for the three calls that follow.
     */
    protected void openAttachMenu() {
        if (getParentActivity() == null) {
            return;
        }
        createChatAttachView();

        chatAttachAlert.loadGalleryPhotos();
        chatAttachAlert.init();
        showDialog(chatAttachAlert);
    }

    /**
     * Reuses a dialog that is still referenced; once it is dismissed the listener nulls the field,
     * so the next call creates a new one.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = Dialogs.createProgressDialog(this);
        }

        try {
            // Touching outside cancels the dialog, but the upload keeps running; exceptions from
            // showing it are only logged.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnDismissListener(di -> progressDialog = null);
            progressDialog.show();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void dismissProgressDialog() {
        // Copied to a local so the null check and dismiss act on one reference; the field is
        // cleared only if dismiss did not throw.
        final Dialog progressDialog = this.progressDialog;
        if (progressDialog == null) return;
        try {
            progressDialog.dismiss();
            this.progressDialog = null;
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while dismissing progress dialog:", e);
        }
    }

    protected void uploadPhoto(final Collection<MediaController.PhotoEntry> selectedPhotoEntries) {
        // Does nothing without a parent activity or with an empty collection, so the progress
        // dialog is never shown for no work.
        if (getParentActivity() == null || selectedPhotoEntries.isEmpty()) {
            return;
        }
        // Tears down the attach alert only when it reports it can be dismissed, and drops the
        // reference so a new alert is built next time.
        if (chatAttachAlert != null && chatAttachAlert.canDismiss()) {
            chatAttachAlert.hide();
            chatAttachAlert.dismiss();
            chatAttachAlert = null;
        }
        dismissCurrentDialig();

        showProgressDialog();

        // Read once on the calling thread and captured by every upload in this batch.
        final int clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        // flatMapSingle subscribes to all uploads at once, so results reach the subscriber in
        // completion order rather than selection order.
        final Disposable disposable = Observable.fromIterable(selectedPhotoEntries)
                .flatMapSingle(entry -> {
                    final String path = entry.path;

                    return AutomaticaRepository.uploadPhoto(clientUserId, sessionKey, path)
                            .doOnSuccess(photo -> Log.d(TAG, String.format("Upload success: %s", photo)))
                            .map(photo -> Pair.create(entry, photo))
                            // On failure: log and report, then emit an empty photo so the subscriber shows a toast
                            .onErrorReturn(e -> {
                                final String msg = String.format("Не удалось загрузить фото: %s", path);
                                Log.w(TAG, msg);
                                Rollbar.instance().warning(e, msg);
                                return Pair.create(entry, new UploadedPhoto("", ""));
                            });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    final MediaController.PhotoEntry entry = pair.first;
                    final UploadedPhoto photo = pair.second;

                    // An empty URL or the literal text "null" counts as a failed upload, so a
                    // batch of three with one failure adds two rows and shows one toast.
                    if (photo.url == null || photo.url.isEmpty() || photo.url.equalsIgnoreCase("null")) {
                        Log.w(TAG, String.format("An empty `url` field: %s", photo));
                        Toast.makeText(getParentActivity(), R.string.PhotoUploadFailed, Toast.LENGTH_LONG).show();
                    } else {
                        addPhoto(entry, photo.url);
                    }
                }, e -> {
                    // On a stream error the completion callback never runs, so the progress dialog
                    // must be dismissed here too.
                    dismissProgressDialog();

                    Log.e(TAG, "An error occurred while uploading photo:", e);
                    Toast.makeText(getParentActivity(), R.string.PhotosUploadError, Toast.LENGTH_LONG).show();

                    Rollbar.instance().error(e, "Ошибка загрузки фотографий.");
                }, () -> {
                    Log.d(TAG, "Photo uploading done.");
                    dismissProgressDialog();
                });

        // Stored in compositeDisposable rather than photosCompositeDisposable, so row rebuilds
        // triggered by addPhoto do not cancel the remaining uploads.
        compositeDisposable.add(disposable);
    }

    private void addPhoto(final MediaController.PhotoEntry entry, String url) {
        if (getParentActivity() == null) {
            return;
        }

        // Assumes the entity is a ClientTicket; the local path is the map key, so uploading the
        // same path again replaces its URL instead of adding a row.
        final ClientTicket item = (ClientTicket) getEntity();
        item.photos.put(entry.path, url);
        initPhotos();
    }

    protected void initPhotos() {
        // Rebuilds every row from the photos map; clear disposes the previous rows' subscriptions
        // but keeps the container usable for the new ones added below.
        photosContainer.removeAllViews();
        photosCompositeDisposable.clear();

        final ClientTicket item = (ClientTicket) getEntity();
        for (String path : item.photos.keySet()) {
            final MediaController.PhotoEntry entry = createPhotoEntry(path);

            final File file = new File(path);
            final String url = item.photos.get(path);
            final RemovableTextView view = new RemovableTextView(getParentActivity());

            view.setTitle(file.getName());

            final Disposable clicks = view.clicks()
                    .subscribe(o -> {
                        Log.d(TAG, String.format("Item click: %s: %s", path, url));

                        // Values starting with "http" are fetched first and shown by
                        // didReceivedNotification once the download finishes; any other value
                        // opens the local file through the entry built above.
                        if (url != null && url.startsWith("http")) {
                            Log.d(TAG, String.format("Load image: %s", url));
                            ImageLoader.getInstance().loadHttpFile(url, "jpg", currentAccount);
                        } else {
                            PhotoViewer.getInstance().setParentActivity(getParentActivity());

                            final ArrayList<Object> entries = new ArrayList<>();
                            entries.add(entry);
                            PhotoViewer.getInstance().openPhotoForView(entries, 0, photoViewerProvider, null);
                        }
                    });
            // Every remove tap asks for confirmation, and only a true answer removes the path and
            // rebuilds; the rebuild disposes this very subscription and creates fresh ones for the
            // remaining rows.
            final Disposable removeClicks = view.removeClicks()
                    .flatMapSingle(o -> Dialogs.showConfirmationDialog(this,
                            LocaleController.getString("Deletion", R.string.Deletion),
                            LocaleController.getString("PhotoRemoveConfirmation", R.string.PhotoRemoveConfirmation)))
                    .subscribe(b -> {
                        if (b) {
                            item.photos.remove(path);
                            initPhotos();
                        }
                    });

            photosCompositeDisposable.addAll(clicks, removeClicks);
            photosContainer.addView(view);
        }
    }

    protected void openCamera() {
        // Runtime permission is checked only on Android M and later; request code 19 is matched in
        // onRequestPermissionsResultFragment. With permission in place this opens the attach menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 19);
        } else {
            openAttachMenu();
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant retries openCamera, which then passes the check; a denial or an empty
        // result does nothing.
        if (requestCode == 19 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 0 is the camera result, which relies on currentPicturePath being set
            // before the camera started; without a path there is no photo to upload.
            if (requestCode == 0 && currentPicturePath != null) {
                final MediaController.PhotoEntry photoEntry = createPhotoEntry(currentPicturePath);
                final Collection<MediaController.PhotoEntry> photoEntries = new ArrayList<>();
                photoEntries.add(photoEntry);
                uploadPhoto(photoEntries);

                // Cleared after the upload is started so a repeated result cannot upload the same
                // capture twice.
                currentPicturePath = null;
            }
        }
    }

    /**
     * Sets the section title and appends it to rootLayout in call order.
     */
    protected void addSectionView(SectionView view, String title) {
        view.setTitle(title);

        rootLayout.addView(view);
    }

    protected void addButtonView(String title, Consumer<Object> listener) {
        final ButtonView view = new ButtonView(getParentActivity());

        view.setValue(title);

        // The click subscription goes into compositeDisposable alongside the other form-field
        // listeners.
        final Disposable clicks = view.getClicks().subscribe(listener);
        compositeDisposable.add(clicks);
        rootLayout.addView(view);
    }

    /**
     * The field shows the entity's current value, and each click opens a date dialog. The chosen
     * date updates the view, clears its error flag and is written back to the entity; the property
     * and view pair is also registered in entities.
     */
    protected void addDate(final Property property, final EditTextView view, final String title) {
        view.setTitle(title, property.canBeEmpty);
        view.setValue(getEntity().getValue(property));

        Disposable disposable = view.getValueClicks()
                .flatMapMaybe(event -> Dialogs.showDateDialog(this).toMaybe().onErrorComplete())
                .subscribe(date -> {
                    view.setValue(date);
                    view.setError(false);

                    getEntity().updateValue(property, date);
                });
        compositeDisposable.add(disposable);
        rootLayout.addView(view);
        entities.add(Pair.create(property, view));
    }

    /**
     * Maps only the three rotation tags to degrees; normal, flipped or transposed tags and
     * unreadable files all give 0. For example ORIENTATION_ROTATE_270 yields 270.
     */
    public static int calculateExif(String origin) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(origin);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return degree;
    }

    /**
     * Builds an entry carrying the EXIF rotation from calculateExif and the next unique negative
     * id from lastImageId, marked canDeleteAfter.
     */
    public static MediaController.PhotoEntry createPhotoEntry(String path) {
        final int orientation = calculateExif(path);

        MediaController.PhotoEntry newEntry = new MediaController.PhotoEntry(0, lastImageId--, 0, path, orientation, false);
        newEntry.canDeleteAfter = true;

        return newEntry;
    }
}
