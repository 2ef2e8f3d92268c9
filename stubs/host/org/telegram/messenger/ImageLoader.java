// Stand-in for the host messenger app's ImageLoader: only the members this plug-in calls.
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    public static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Decodes an image file (path, or the uri's path) with a power-of-two inSampleSize taken from
     * the larger of the width and height ratios: rounded down (the bitmap keeps at least the
     * requested size), or up with useMaxScale (the bitmap fits maxWidth x maxHeight).
     */
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        // A content uri is used only through its path here, while the host app can also open it
        // with the content resolver.
        if (path == null && uri != null) {
            path = uri.getPath();
        }
        if (path == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "Not an image: " + path);
            return null;
        }
        final float scale = Math.max(options.outWidth / maxWidth, options.outHeight / maxHeight);
        int sampleSize = 1;
        while (useMaxScale ? sampleSize < scale : sampleSize * 2 <= scale) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // No EXIF rotation is applied, unlike the host app, so a photo taken sideways comes back
        // as stored.
        return decode(path, options);
    }

    // Decodes from a stream of the file (BitmapFactory.decodeFile's own close fails on the JVM).
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + path, e);
            return null;
        }
    }

    /**
     * Scales the bitmap down to fit maxWidth x maxHeight and writes it as JPEG to a new file in the
     * app cache dir. Returns the size of the saved image and its file, or null on failure.
     */
    public static Pair<TLRPC.PhotoSize, File> scaleAndSaveImageAutomatica(Bitmap bitmap, float maxWidth, float maxHeight, int quality, boolean cache) {
        if (bitmap == null) {
            return null;
        }
        final float scale = Math.max(bitmap.getWidth() / maxWidth, bitmap.getHeight() / maxHeight);
        Bitmap scaled = bitmap;
        if (scale > 1) {
            final int w = Math.max(1, (int) (bitmap.getWidth() / scale));
            final int h = Math.max(1, (int) (bitmap.getHeight() / scale));
            scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        try {
            final File file = File.createTempFile("scaled_", ".jpg", ApplicationLoader.applicationContext.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            final TLRPC.PhotoSize size = new TLRPC.PhotoSize();
            size.w = scaled.getWidth();
            size.h = scaled.getHeight();
            return Pair.create(size, file);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save the scaled image", e);
            return null;
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * Downloads the url on a background thread into the cache dir (file named from the url's hash
     * and ext), then posts httpFileDidLoad (url, local path) or httpFileDidFailedLoad (url, 0) on
     * the main thread to the account's NotificationCenter.
     */
    public void loadHttpFile(String url, String ext, int account) {
        final File file = new File(ApplicationLoader.applicationContext.getCacheDir(),
                Integer.toHexString(url.hashCode()) + "." + ext);
        new Thread(() -> {
            boolean loaded = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                final int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        final byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    loaded = true;
                } else {
                    Log.w(TAG, String.format("Http file %s: response %d", url, code));
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load http file " + url, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (!loaded) {
                file.delete();
            }
            final boolean success = loaded;
            AndroidUtilities.runOnUIThread(() -> {
                if (success) {
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.httpFileDidLoad, url, file.getAbsolutePath());
                } else {
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.httpFileDidFailedLoad, url, 0);
                }
            });
        }, "ImageLoader-http").start();
    }
}
