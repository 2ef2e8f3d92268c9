// Stand-in for the host messenger app's PhotoViewer: only the members this plug-in calls.
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MediaController;

import java.util.ArrayList;

/** Shows one photo full screen in a dialog; a tap closes it. */
public class PhotoViewer {
    public static final String TAG = "PhotoViewer";

    public interface PhotoViewerProvider {
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }

    private static PhotoViewer instance;

    private Activity parentActivity;
    private Dialog dialog;
    private String currentPath;

    public static synchronized PhotoViewer getInstance() {
        if (instance == null) {
            instance = new PhotoViewer();
        }
        return instance;
    }

    public void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    /** Opens photos[index] (a PhotoEntry: its edited copy if any, else its file). */
    public boolean openPhotoForView(ArrayList<Object> photos, int index, PhotoViewerProvider provider, Object unused) {
        // This stub shows only photos[index] and ignores the provider and the last argument. The
        // host viewer, by contrast, pages through the whole list and calls its provider for
        // placement and selection.
        if (parentActivity == null || photos == null || index < 0 || index >= photos.size()
                || !(photos.get(index) instanceof MediaController.PhotoEntry)) {
            Log.w(TAG, "Nothing to show");
            return false;
        }
        final MediaController.PhotoEntry entry = (MediaController.PhotoEntry) photos.get(index);
        final String path = entry.imagePath != null ? entry.imagePath : entry.path;
        final DisplayMetrics metrics = parentActivity.getResources().getDisplayMetrics();
        final Bitmap bitmap = ImageLoader.loadBitmap(path, null, metrics.widthPixels, metrics.heightPixels, true);
        if (bitmap == null) {
            Log.w(TAG, "Cannot decode " + path);
            return false;
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        final ImageView imageView = new ImageView(parentActivity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setRotation(entry.orientation);

        dialog = new Dialog(parentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        imageView.setOnClickListener(v -> dialog.dismiss());
        currentPath = path;
        dialog.show();
        return true;
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    /** Path of the photo shown last. */
    public String getCurrentPath() {
        return currentPath;
    }
}
