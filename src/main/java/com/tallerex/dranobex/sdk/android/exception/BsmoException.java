package com.tallerex.dranobex.sdk.android.exception;

public class BsmoException extends Exception {
	/** The code that a request's listener receives as its error code. */
	public int errorCode;

	public BsmoException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
