package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An answer's single values (map) beside its entry list.
 */
public class BsmoResponseMapAndEntrylistObject {
	public HashMap<String, String> map = new HashMap<String, String>();
	public ArrayList<HashMap<String, String>> entrylist = new ArrayList<HashMap<String, String>>();
}
