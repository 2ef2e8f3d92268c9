/*
 * Holds an entity code and a list of Field objects, each pairing a Property with its string value,
 * and lets callers read or write values by property code name. The constructors build the list in
 * one of two ways. One matches each Property to the PropertyValue with the same id. The other
 * reads a Static catalog plus an Item, keeps only properties of the item's type, and gives
 * dictionary values a display title. Lookups compare entity and code name ignoring case and take
 * the first match; setters change the Field in place and only log a warning when nothing matches.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.android.exoplayer2.util.Log;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AutomaticaItem {
	public static final String TAG = AutomaticaItem.class.getSimpleName();
	protected final Collection<Field> fields;
	private final String entity;

	AutomaticaItem(String entity, Property[] properties, Collection<PropertyValue> propertyValues) {
		this.entity = entity;
		fields = new ArrayList<>();
		// A null value collection is treated as empty, so every property still gets a Field, with
		// value "".
		Observable<PropertyValue> valueObservable = Observable.fromIterable((propertyValues == null) ? new ArrayList<>() : propertyValues);
		for (Property property : properties) {
			// The first PropertyValue with the same id wins, and blockingFirst("") gives "" when
			// none matches. For example, property id 7 with values [(7,"a"),(7,"b")] yields "a".
			// The whole collection is rescanned for each property.
			String value = valueObservable.filter(propertyValue -> propertyValue.id == property.id)
					.map(propertyValue -> propertyValue.value)
					.blockingFirst("");
			fields.add(new Field(property, value));
		}
	}

	AutomaticaItem(Static aStatic, Item item) {
		entity = item.type;
		fields = new ArrayList<>();

		// Without values the item has no fields at all, unlike the first constructor, so getValue
		// then returns "" for every name.
		if (item.propertyValues == null) {
			return;
		}

		Observable<PropertyValue> valueObservable = Observable.fromIterable(item.propertyValues);
		for (Property property : aStatic.properties) {

			if (!property.entity.equalsIgnoreCase(item.type)) {
				continue;
			}

			String value = valueObservable.filter(propertyValue -> propertyValue.id == property.id)
					.map(propertyValue -> propertyValue.value)
					.blockingFirst("");

			String valueTitle = value;
			// A dictionary value is an entry id; its title is the name of the catalog entry whose
			// id, written as text, equals it, or "" when no entry matches.
			if (!value.isEmpty() && property.type.equalsIgnoreCase("dictionary")) {
				valueTitle = aStatic.getDictionaryObservable(property)
						.filter(dictionaryItem -> String.valueOf(dictionaryItem.id).equalsIgnoreCase(value))
						.map(dictionaryItem -> dictionaryItem.name)
						.blockingFirst("");
			}
			fields.add(new Field(property, value, valueTitle));
		}
	}

	AutomaticaItem(String entity, Property[] properties) {
		this(entity, properties, null);
	}

	/**
	 * The given collection is kept as is, so the caller and this item share it.
	 */
	AutomaticaItem(String entity, Collection<Field> fields) {
		this.entity = entity;
		this.fields = fields;
	}

	public String codeName() {
		return entity;
	}

	/**
	 * Returns null when nothing matches, because blockingGet on an empty Maybe yields null.
	 */
	public Field getField(String entity, String name) {
		return Observable.fromIterable(fields)
				.filter(field -> field.property.entity.equalsIgnoreCase(entity) && field.property.codeName.equalsIgnoreCase(name))
				.firstElement()
				.blockingGet();
	}

	/**
	 * Uses this item's own entity, so fields of other entities are reachable only through the
	 * two-argument overload.
	 */
	public Field getField(String name) {
		return getField(entity, name);
	}

	public String getValue(String name) {
		Field field = getField(name);
		if (field == null) {
			return "";
		}
		return field.value;
	}

	public String getValue(Property property) {
		return getValue(property.codeName);
	}

	public void setValue(Property property, String value) {
		setValue(property.codeName, value);
	}

	public void setValue(String name, String value) {
		Field field = getField(name);
		if (field != null) {
			field.value = value;
		} else {
			Log.w(TAG, String.format("Field not found: %s", name));
		}
	}

	public void setValue(String entity, String name, String value) {
		Field field = getField(entity, name);
		if (field != null) {
			field.value = value;
		} else {
			Log.w(TAG, String.format("Field not found: %s", name));
		}
	}

	/**
	 * Returns the live list, so callers that change it change this item.
	 */
	public Collection<Field> getFields() {
		return fields;
	}
}
