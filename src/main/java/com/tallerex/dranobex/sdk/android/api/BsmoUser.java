package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoUser extends BsmoPerson {

	public BsmoUser(HashMap<String, String> attrs) {
		super(attrs);
	}

	/**
	 * The current user's @self, read with the stored access token.
	 */
	public void getMySelf(final BsmoOnRequestResultListener<HashMap<String, String>> finalListener) {
		getPersonInfo("rest/wapi/person/@me/@self/", null, finalListener);
	}
}
