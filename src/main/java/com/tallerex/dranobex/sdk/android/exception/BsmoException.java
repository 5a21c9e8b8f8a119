package com.tallerex.dranobex.sdk.android.exception;

public class BsmoException extends Exception {
	/** The code that a request's listener receives as its error code. */
	public int code1;

	public BsmoException(int code1, String message) {
		super(message);
		this.code1 = code1;
	}
}
