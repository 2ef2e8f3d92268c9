package com.quavivia.unilever;

import android.content.Context;

import com.quavivia.unilever.data.model.automatica.MyObjectBox;

import io.objectbox.BoxStore;

/**
 * Holds the app's ObjectBox store, where drafts are kept.
 */
public class ObjectBox {

    /**
     * Null until init runs, so get() must not be called earlier.
     */
    private static BoxStore boxStore;

    /**
     * Opens the store in the app's files directory; called once when the application starts.
     */
    public static void init(Context context) {
        // Each call builds a new store, so it must run only once.
        boxStore = MyObjectBox.builder()
                .androidContext(context.getApplicationContext())
                .build();
    }

    public static BoxStore get() {
        return boxStore;
    }
}
