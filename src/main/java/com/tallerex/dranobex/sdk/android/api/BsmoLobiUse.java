/*
 * Registers Lobi use by posting the encrypted id and IV to the lobi_use REST path through a new
 * BsmoRequestDownloader. On success the two values are saved with BsmoLobiManager before the
 * caller's listener gets the response; on error nothing is saved and the codes are passed straight
 * through.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoLobiUse {
	public void registLobiUse(
			String encryptedExId,
			String encryptIv,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		String url = "rest/wapi/lobi_use/";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("encryptedExId", encryptedExId);
		params.put("encryptIv", encryptIv);

		final BsmoRequestDownloader downloader = new BsmoRequestDownloader();
		downloader.startRequestResponseItem(
				url,
				params,
				null,
				new BsmoOnRequestResultListener<HashMap<String, String>>() {
					@Override
					public void onResponse(int responseCode, HashMap<String, String> res) {
						// The values are stored before the caller is notified, so code run from
						// finalListener.onResponse can already read them from the preferences.
						BsmoLobiManager.getSharedInstance().putLobiInfoToPreference(encryptedExId, encryptIv);

						finalListener.onResponse(responseCode, res);
					}

					@Override
					public void onError(int errorCode, int statusCode) {
						finalListener.onError(errorCode, statusCode);
					}
				}
		);
	}
}
