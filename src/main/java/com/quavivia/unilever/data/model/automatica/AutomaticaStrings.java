/*
 * Maps property code names of clients and stores to localized field titles. A static table links
 * each code name to a string resource id, and getTitle resolves the id through LocaleController.
 * If the lookup throws, it returns a placeholder that shows the raw name instead.
 */
package com.quavivia.unilever.data.model.automatica;

import com.quavivia.automatica.R;

import java.util.HashMap;
import java.util.Map;

import org.telegram.messenger.LocaleController;

public abstract class AutomaticaStrings {
	public static final String TAG = AutomaticaStrings.class.getSimpleName();
	/**
	 * Filled once in the static block below. Client and store codes share this one map, so a code
	 * used by both ends up with a single title.
	 */
	private static final Map<String, Integer> TITLES_MAP = new HashMap<>();

	static {
		TITLES_MAP.put("inn", R.string.Inn);
		TITLES_MAP.put("name", R.string.Name1C);
		TITLES_MAP.put("activity_type", R.string.ActivityType);
		TITLES_MAP.put("opf", R.string.LegalType);
		TITLES_MAP.put("payment_type", R.string.PaymentType);
		TITLES_MAP.put("bik", R.string.BikNumber);
		TITLES_MAP.put("account_number", R.string.AccountNumber);
		TITLES_MAP.put("delay_days", R.string.DelayDaysNumber);
		TITLES_MAP.put("contract_begin", R.string.ContractBeginDay);
		TITLES_MAP.put("contract_end", R.string.ContractEndDay);
		TITLES_MAP.put("contract_number", R.string.ContractNumber);
		TITLES_MAP.put("old_client", R.string.OldClient);
		TITLES_MAP.put("subject_code", R.string.SubjectCode);
		TITLES_MAP.put("client_matrix", R.string.Matrix);

		// AutomaticaStoreJson.keyName is also "name", so this put replaces the client entry above
		// and "name" resolves to ShortName for both.
		TITLES_MAP.put(AutomaticaStoreJson.keyName, R.string.ShortName);
		TITLES_MAP.put(AutomaticaStoreJson.keyBusinessType, R.string.ActivityType);
		TITLES_MAP.put(AutomaticaStoreJson.keySetupType, R.string.StoreSetupType);
		TITLES_MAP.put(AutomaticaStoreJson.keyRegion, R.string.Region);
		TITLES_MAP.put(AutomaticaStoreJson.keyAddress, R.string.RealAddress);
		TITLES_MAP.put(AutomaticaStoreJson.keyServiceZone, R.string.AutomaticaServiceZone);
		TITLES_MAP.put(AutomaticaStoreJson.keyKpp, R.string.KPP);
		TITLES_MAP.put(AutomaticaStoreJson.keyWorkHours, R.string.WorkingTime);
		TITLES_MAP.put(AutomaticaStoreJson.keyAcceptanceHours, R.string.AutomaticaAcceptanceHours);
		TITLES_MAP.put(AutomaticaStoreJson.keyLunchHours, R.string.AutomaticaLunchHours);
		TITLES_MAP.put(AutomaticaStoreJson.keyContactPerson, R.string.AutomaticaContactPerson);
		TITLES_MAP.put(AutomaticaStoreJson.keyContactPhone, R.string.AutomaticaContactPhone);
		TITLES_MAP.put(AutomaticaStoreJson.keySpecialty, R.string.AutomaticaStoreSpecialty);
		TITLES_MAP.put(AutomaticaStoreJson.keySupervisedObjectCode, R.string.AutomaticaSupervisedObjectCode);
	}

	public static String getTitle(String name) {
		// "UNKNOWN" is the key handed to LocaleController together with the resource id found for
		// the name.
		try {
			return LocaleController.getString("UNKNOWN", TITLES_MAP.get(name));
		}catch (Exception e){
			// Any exception from the lookup becomes a placeholder with the raw name, e.g.
			// UNKNOWN_TITLE (`tt_kpp`).
			return String.format("UNKNOWN_TITLE (`%s`)", name);
		}
	}
}
