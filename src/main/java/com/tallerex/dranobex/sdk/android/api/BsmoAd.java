package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoAd {
	/**
	 * The ad for one ad space; the answer carries "html" and "linkUrl".
	 */
	public void getAdHtml(String adSpaceKey, final BsmoOnRequestResultListener<HashMap<String, String>> finalListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("adSpaceKey", adSpaceKey);
		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/ad/", params, null, finalListener);
	}
}
