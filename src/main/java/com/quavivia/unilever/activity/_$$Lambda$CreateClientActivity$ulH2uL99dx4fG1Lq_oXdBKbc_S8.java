package com.quavivia.unilever.activity;

import android.util.Pair;

import io.reactivex.functions.Function;

/**
 * Maps a Throwable to the captured draftPair after passing both to
 * CreateClientActivity._lambda$null$12. A non-Throwable input fails the cast.
 */
public final class _$$Lambda$CreateClientActivity$ulH2uL99dx4fG1Lq_oXdBKbc_S8 implements Function {
    private final Pair draftPair;

    public _$$Lambda$CreateClientActivity$ulH2uL99dx4fG1Lq_oXdBKbc_S8(Pair draftPair) {
        this.draftPair = draftPair;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        CreateClientActivity._lambda$null$12(draftPair, (Throwable) obj);
        return draftPair;
    }
}
