package com.tallerex.dranobex.sdk.android.api;

/**
 * Receives the result of one platform request, on the thread that ran it.
 */
public interface BsmoOnRequestResultListener<T> {
	void onResponse(int statusCode, T result);

	void onError(int errorCode, int statusCode);
}
