/*
 * Implemented by tickets that can turn themselves into an AutomaticaSendJson for sending.
 */
package com.quavivia.unilever.data.model.automatica;

public interface SendJson {

    AutomaticaSendJson asSendJson();
}
