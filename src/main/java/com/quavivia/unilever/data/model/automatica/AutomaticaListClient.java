/*
 * Adapts a parsed client record to a row of the client search list. Fields are built under the
 * "client" entity from the JSON's property values. Each text getter reads one property by code
 * name and returns "" when it is missing; the id, date, block data and processing flag come from
 * top-level JSON fields instead.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.unilever.adapter.SearchClientAdapter;

public class AutomaticaListClient extends AutomaticaItem implements SearchClientAdapter.ClientRow {
	private long id;
	private final boolean isOneCInProcessing;
	private final String blockData;
	private String updatedDate;

	public AutomaticaListClient(Property[] properties, AutomaticaClientJson clientJson) {
		super("client", properties, clientJson.properties);
		id = clientJson.id;
		updatedDate = clientJson.updatedDate;
		isOneCInProcessing = clientJson.oneCInProcessing;
		blockData = clientJson.blockData;
	}

	public long getId() {
		return id;
	}

	@Override
	public String codeName() {
		return "client";
	}

	@Override
	public String get1cName() {
		// Reads the same "1c_code" property as getCode1c.
		return getValue("1c_code");
	}

	@Override
	public boolean isOneCInProcessing() {
		return isOneCInProcessing;
	}

	@Override
	public String getBlockData() {
		// Null block data becomes "", so callers can test it with isEmpty without a null check.
		return (blockData == null) ? "" : blockData;
	}

	@Override
	public String getFullName() {
		return getValue("full_name");
	}

	@Override
	public String getInn() {
		return getValue("inn");
	}

	@Override
	public String getAddress() {
		return getValue("legal_address");
	}

	@Override
	public String getUpdatedDate() {
		return updatedDate;
	}

	@Override
	public String getTrustReport() {
		return getValue("trust_report");
	}

	@Override
	public Boolean isDissolved() {
		// Always null: this row has no dissolved state to report.
		return null;
	}

	@Override
	public boolean isPartner() {
		// Every row of this type reports itself as a partner.
		return true;
	}

	@Override
	public String getCode1c() {
		return getValue("1c_code");
	}

	@Override
	public String getContractNumber() {
		return getValue("contract_number");
	}
}
