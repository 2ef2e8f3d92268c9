/*
 * Gson model of a store record as the server returns it, plus the code names of store properties
 * that the package uses to find values in Field lists. The top-level fields carry the record's
 * identity and state. Everything else arrives as PropertyValue pairs in properties, which are
 * matched to Property definitions by id.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class AutomaticaStoreJson {
	/**
	 * The entity code of store properties and items, compared ignoring case with Property.entity
	 * and item types.
	 */
	public static final String CODE_NAME = "store";

	/**
	 * The same string as the client's "name" code, so tables keyed only by code name cannot tell
	 * the two apart.
	 */
	public static final String keyName = "name";
	public static final String keyAddress = "tt_address";
	public static final String keyExternalId = "external_id";
	public static final String keyRegion = "tt_region";
	public static final String keyMatrix = "matrix";
	/**
	 * AutomaticaFullStore.getSetupType reads the setup type under this code.
	 */
	public static final String keySetupType = "ttu";
	public static final String keyBusinessType = "business_type";
	public static final String keySpecialty = "tt_specialty";
	public static final String keyInvoiceAddress = "invoice_address";
	public static final String keyContactPhone = "contact_phone";
	public static final String keyContactPerson = "contact_person";

	public static final String keyLatitude = "latitude";
	public static final String keyLongitude = "longitude";
	public static final String keyWorkHours = "work_hours";
	public static final String keyAcceptanceHours = "acceptance_hours";
	public static final String keyLunchHours = "lunch_hours";
	public static final String keyVisitDays = "visit_days";
	public static final String keyServiceZone = "service_zone";

	public static final String keySupervisedObjectCode = "supervised_object_code";
	public static final String keySupervisedObjectAddress = "supervised_object_address";
	public static final String keyIsSeason = "tt_is_season";
	public static final String keyKpp = "tt_kpp";
	public static final String keyOfdPhone = "tt_ofd_phone";
	public static final String keyOfdEmail = "tt_ofd_email";


	public long id;
	@SerializedName("external_id")
	public String externalId;
	@SerializedName("one_c_in_processing")
	public boolean oneCInProcessing;
	@SerializedName("block_data")
	public String blockData;
	/**
	 * Raw id and value pairs; their names and meaning come from the Property definitions with
	 * matching ids.
	 */
	public Collection<PropertyValue> properties;
}
