package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import java.util.HashMap;

public class BsmoAppUse {
	/**
	 * Tells the platform that the current user uses this app, with the option that
	 * Dranobex.setAppUseOption stored, when there is one.
	 */
	public void registAppUse(final BsmoOnRequestResultListener<HashMap<String, String>> finalListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		String option = BsmoHelpers.getSharedPreferencesPrivate().getString("PREF_APPLI_OPTION_KEY", null);
		if (option != null) {
			params.put("option", option);
		}
		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/app_use/", params, null, finalListener);
	}
}
