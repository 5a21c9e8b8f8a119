package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Named notifications: each observer's Runnable runs on the posting thread. The message is only
 * logged: no observer reads it.
 */
public class BsmoNotificationCenter {

	private static BsmoNotificationCenter mThis;

	private final List<Object[]> mObservers = new ArrayList<Object[]>();

	public static synchronized BsmoNotificationCenter getSharedInstance() {
		if (mThis == null) {
			mThis = new BsmoNotificationCenter();
		}
		return mThis;
	}

	public synchronized void addObserver(Object observer, String name, Runnable runnable) {
		mObservers.add(new Object[] {observer, name, runnable});
	}

	public void postNotification(String name) {
		postNotification(name, null);
	}

	public void postNotification(String name, String message) {
		BsmoLogUtil.d("DranobexSDK", "notification " + name + (message != null ? ": " + message : ""));
		List<Runnable> targets = new ArrayList<Runnable>();
		synchronized (this) {
			for (Object[] o : mObservers) {
				if (name.equals(o[1])) {
					targets.add((Runnable) o[2]);
				}
			}
		}
		for (Runnable r : targets) {
			r.run();
		}
	}
}
