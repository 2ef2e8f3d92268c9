/*
 * Represents one ticket in the tickets list. Gson fills it from a JSON element inside fromJson,
 * and fromJson then turns the raw property values into Field objects using the given properties.
 * It also copies the inn and full name into the transient fields that the TicketRow getters
 * return. Build it through fromJson before calling getValue, since plain Gson parsing leaves
 * fields null.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.quavivia.unilever.adapter.TicketsAdapter;
import com.quavivia.unilever.util.DateTime;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;

public class AutomaticaListTicket implements TicketsAdapter.TicketRow {
	/**
	 * Marked transient, so Gson neither reads nor writes it.
	 */
	public transient Collection<Field> fields;
	@SerializedName("properties")
	public Collection<PropertyValue> propertyValues;
	public long id;
	public Collection<String> types;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;
	public String status;
	public transient String inn;
	public transient String fullName;

	/**
	 * Matches on code name alone, whatever the entity, and returns the first match's value or "".
	 */
	public String getValue(String name) {
		return Observable.fromIterable(fields)
				.filter(field -> field.property.codeName.equalsIgnoreCase(name))
				.map(field -> field.value)
				.blockingFirst("");
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public Collection<String> getTypes() {
		return types;
	}

	@Override
	public String getUpdatedAt() {
		// The raw server string is kept and formatted again on each call.
		return DateTime.formattedDateTimeMinutes(updatedAt);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getInn() {
		return inn;
	}

	public static AutomaticaListTicket fromJson(JsonElement jsonElement, Property[] properties) {
		AutomaticaListTicket ticket = new Gson().fromJson(jsonElement, AutomaticaListTicket.class);

		// Gson skips transient fields, so the list is normally created here.
		if (ticket.fields == null) {
			ticket.fields = new ArrayList<>();
		}

		Observable<PropertyValue> valueObservable = Observable.fromIterable(ticket.propertyValues);
		for (Property property : properties) {
			// As in AutomaticaItem, each property takes the first value with its id, or "" when
			// there is none.
			String value = valueObservable.filter(propertyValue -> propertyValue.id == property.id)
					.map(propertyValue -> propertyValue.value)
					.blockingFirst("");
			ticket.fields.add(new Field(property, value));
		}
		// Copied once after the fields are built; later changes to fields do not update inn or
		// fullName.
		ticket.inn = ticket.getValue("inn");
		ticket.fullName = ticket.getValue("full_name");
		return ticket;
	}
}
