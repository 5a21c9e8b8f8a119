/*
 * Wraps a person's attribute map and starts REST queries for person data and friend lists. The
 * getters read from the map the caller supplied. getSelf, getBasic and getAdditional put the
 * person id into a REST path and go through getPersonInfo, which asks a fresh
 * BsmoRequestDownloader for a single item under the "entry" key. getFriendList builds paging and
 * sorting parameters and asks for a list under the same key.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoPerson {
	public final static String KEY_ID = "id";
	public final static String KEY_NICKNAME = "nickname";
	public final static String KEY_THUMBNAIL_URL = "thumbnailUrl";
	/**
	 * Held by reference, not copied, so later changes to the caller's map show through the
	 * getters; a missing key returns null.
	 */
	protected HashMap<String, String> mAttrs;

	public BsmoPerson(HashMap<String, String> attrs) {
		mAttrs = attrs;
	}

	public String getUserId() {
		return mAttrs.get(KEY_ID);
	}

	public String getNickname() {
		return mAttrs.get(KEY_NICKNAME);
	}

	public String getThumbnailUrl() {
		return getThumbnailUrl(null);
	}

	/**
	 * The URL is built from a fixed host and avatar path with getUserId() and a trailing slash
	 * appended. If the id is null, StringBuffer appends the text "null".
	 */
	public String getThumbnailUrl(String size) {
		StringBuffer url = new StringBuffer();
		url.append("http://");
		url.append("imgup.example");
    	url.append("/image/get_avatar/");
    	url.append(getUserId());
    	url.append("/");
    	return url.toString();
	}

	protected void getFriendList(
			String url,
			String fields,
			int startIndex,
			int count,
			String sortBy,
			String sortOrder,
			final BsmoOnRequestResultListener<BsmoResponseListObject> finalListener
	) {
		BsmoRequestDownloader downloader = new BsmoRequestDownloader();
		HashMap<String, String> params = new HashMap<String, String>();
		// Null or empty fields and sort arguments are left out of the request rather than sent as
		// empty values.
		if (fields != null && fields.length() > 0) {
			params.put("fields", fields);
		}
		params.put("startIndex", String.valueOf(startIndex));
		// count is capped at 1000 and replaced by 20 when it is below 1. For example, 5000 becomes
		// 1000, 50 stays 50, and 0 or -3 becomes 20.
		int maxSize = 1000;
		if (count <= maxSize) {
			maxSize = count;
		}
		if (maxSize < 1) {
			params.put("count", String.valueOf(20));
		} else {
			params.put("count", String.valueOf(maxSize));
		}
		params.put("format", "json");
		if (sortBy != null && sortBy.length() > 0) {
			params.put("sortBy", sortBy);
		}
		if (sortOrder != null && sortOrder.length() > 0) {
			params.put("sortOrder", sortOrder);
		}

		// The list response is read under the "entry" key, the same key getPersonInfo uses for
		// single items.
		downloader.startRequestResponseList(
				url,
				params,
				"entry",
				finalListener
		);
	}

	public void getSelf(
			String personId,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		// %s formats a null personId as "null", so a request is still sent to that path.
		getPersonInfo(String.format("rest/wapi/person/%s/@self/", personId), null, finalListener);
	}

	public void getSelf(
			String personId,
			String fields,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		String url = String.format("rest/wapi/person/%s/@self/", personId);
		getPersonInfo(url, fields, finalListener);
	}

	public void getBasic(
			String personId,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		getPersonInfo(String.format("rest/wapi/person/%s/@basic/", personId), null, finalListener);
	}

	public void getBasic(
			String personId,
			String fields,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		String url = String.format("rest/wapi/person/%s/@basic/", personId);
		getPersonInfo(url, fields, finalListener);
	}

	public void getAdditional(
			String personId,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		getPersonInfo(String.format("rest/wapi/person/%s/@additional/", personId), null, finalListener);
	}

	public void getAdditional(
			String personId,
			String fields,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		String url = String.format("rest/wapi/person/%s/@additional/", personId);
		getPersonInfo(url, fields, finalListener);
	}

	/**
	 * Shared by all six getters. fields is sent only when it is non-empty, and format=json is
	 * always added.
	 */
	protected void getPersonInfo(
			String url,
			String fields,
			final BsmoOnRequestResultListener<HashMap<String, String>> finalListener
	) {
		BsmoRequestDownloader downloader = new BsmoRequestDownloader();
		HashMap<String, String> params = new HashMap<String, String>();
		if (fields != null && fields.length() > 0) {
			params.put("fields", fields);
		}
        params.put("format", "json");

        downloader.startRequestResponseItem(
        		url,
        		params,
        		"entry",
        		finalListener
        );
	}
}
