package com.quavivia.unilever.activity;

import com.quavivia.unilever.view.FindEditTextView;

import io.reactivex.functions.Function;

/**
 * Passes the captured view and the raw input to
 * StoreEntityActivity._lambda$addSupervisedObjectFindEditText$24. It always returns the same
 * findEditTextView, whatever the input.
 */
public final class _$$Lambda$StoreEntityActivity$8UrlX3PlwmtQDOK4PVXYOzS2YlU implements Function {
    private final FindEditTextView findEditTextView;

    public _$$Lambda$StoreEntityActivity$8UrlX3PlwmtQDOK4PVXYOzS2YlU(FindEditTextView findEditTextView) {
        this.findEditTextView = findEditTextView;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        StoreEntityActivity._lambda$addSupervisedObjectFindEditText$24(findEditTextView, obj);
        return findEditTextView;
    }
}
