/*
 * Wraps one store record as an AutomaticaItem under the store entity code, keeping its id,
 * external id, 1C-processing flag, block data and an action string next to the property fields.
 * The second constructor unpacks a parsed AutomaticaStoreJson into the first one. Name, setup type
 * and matrix are read from the fields by code name, so each comes back as "" when no matching
 * field exists.
 */
package com.quavivia.unilever.data.model.automatica;

import java.util.Collection;

/**
 * Дополнительно хранит в себе, кроме острально значения, так же состояние блокировки магазина, а также тип действия: создание или редактирование
 */
public class AutomaticaFullStore extends AutomaticaItem {
	private long id;
	private String externalId;
	private String action;
	private final String blockData;
	private final boolean oneCInProcessing;

	public AutomaticaFullStore(Property[] properties, Collection<PropertyValue> propertyValues, long id, String externalId, boolean oneCInProcessing, String blockData, String action) {
		// The entity passed up is always the store code, so the one-argument getField and getValue
		// only match properties whose entity is "store".
		super(AutomaticaStoreJson.CODE_NAME, properties, propertyValues);
		this.id = id;
		this.externalId = externalId;
		this.action = action;
		this.oneCInProcessing = oneCInProcessing;
		this.blockData = blockData;
	}

	/**
	 * The action comes from the caller; the JSON record carries none.
	 */
	public AutomaticaFullStore(final Property[] properties, final AutomaticaStoreJson storeJson, final String action) {
		this(properties,
				storeJson.properties,
				storeJson.id,
				storeJson.externalId,
				storeJson.oneCInProcessing,
				storeJson.blockData,
				action
		);
	}

	public long getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getName() {
		return getValue(AutomaticaStoreJson.keyName);
	}

	public boolean isOneCInProcessing() {
		return oneCInProcessing;
	}

	public String getBlockData() {
		return blockData;
	}

	public String getAction() {
		return action;
	}

	public String getSetupType() {
		return getValue(AutomaticaStoreJson.keySetupType);
	}

	public String getMatrix() {
		return getValue(AutomaticaStoreJson.keyMatrix);
	}
}
