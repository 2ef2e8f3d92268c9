package com.quavivia.unilever.activity;

import com.quavivia.unilever.data.model.automatica.AutomaticaFullClient;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Mapping function that calls ClientActivity._lambda$null$7 with the captured login, session key
 * and client. It ignores that call's result and always returns the captured fullClient. The input
 * must be a List, otherwise the cast throws.
 */
public final class _$$Lambda$ClientActivity$idecDcO12x1mdvdD03CvPUkBxN8 implements Function {
    private final String login;
    private final String sessionKey;
    private final AutomaticaFullClient fullClient;

    public _$$Lambda$ClientActivity$idecDcO12x1mdvdD03CvPUkBxN8(String login, String sessionKey, AutomaticaFullClient fullClient) {
        this.login = login;
        this.sessionKey = sessionKey;
        this.fullClient = fullClient;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        ClientActivity._lambda$null$7(login, sessionKey, fullClient, (List) obj);
        return fullClient;
    }
}
