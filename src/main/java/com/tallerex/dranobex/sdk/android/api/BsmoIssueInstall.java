package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoIssueInstall {
	/**
	 * Asks the platform for a new install key; the answer carries it as "installKey".
	 */
	public void issueInstall(final BsmoOnRequestResultListener<HashMap<String, String>> finalListener) {
		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/install/", new HashMap<String, String>(), null,
				finalListener);
	}
}
