/*
 * Gson serializer for item JSON that leaves out ids of zero or below, so items without a positive
 * id are sent without one.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SerializerForItemJson implements JsonSerializer<AutomaticaSendJson.TicketJson.ItemJson> {

    @Override
    public JsonElement serialize(
        AutomaticaSendJson.TicketJson.ItemJson src,
        Type typeOfSrc,
        JsonSerializationContext context
    ) {
        // A plain Gson without this adapter, so serializing here does not call this method again.
        Gson gson = new Gson();
        JsonObject object = gson.toJsonTree(src).getAsJsonObject();
        if (object.get("id").getAsLong() <= 0) {
            object.remove("id");
        }
        return object;
    }
}
