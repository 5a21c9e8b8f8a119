package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list answer: one map per entry.
 */
public class BsmoResponseListObject {
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
}
