package com.tallerex.dranobex.sdk.android.impl.common;

public class BsmoInternalConstant {
	/**
	 * The login page that the dashboard opens. BsmoWebActivity loads it with the dashboard headers;
	 * /m/login/ and /m/login/index.htm would send it back to this page.
	 */
	public static final String URL_LOGIN = "https://www.portal.example/m/login/index2.htm";
}
