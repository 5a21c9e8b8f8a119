/*
 * Keeps one process-wide list of name and Runnable pairs. postNotification logs the name and the
 * message, then copies the runnables that match under the lock. It runs those copies after
 * releasing the lock, on the caller's thread.
 */
package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Named notifications: each observer's Runnable runs on the posting thread. The message is only
 * logged: no observer reads it.
 */
public class BsmoNotificationCenter {

	private static BsmoNotificationCenter mThis;

	private final List<Map.Entry<String, Runnable>> mObservers = new ArrayList<Map.Entry<String, Runnable>>();

	public static synchronized BsmoNotificationCenter getSharedInstance() {
		if (mThis == null) {
			mThis = new BsmoNotificationCenter();
		}
		return mThis;
	}

	public synchronized void addObserver(Object observer, String name, Runnable runnable) {
		// The observer argument is not kept, so nothing can be removed later, and the same
		// runnable registered twice runs twice.
		mObservers.add(new AbstractMap.SimpleEntry<String, Runnable>(name, runnable));
	}

	public void postNotification(String name) {
		postNotification(name, null);
	}

	public void postNotification(String name, String message) {
		BsmoLogUtil.d("DranobexSDK", "notification " + name + (message != null ? ": " + message : ""));
		List<Runnable> targets = new ArrayList<Runnable>();
		// Matches are copied under the lock and run outside it, so a runnable that adds an
		// observer does not modify the list while it is being iterated.
		synchronized (this) {
			for (Map.Entry<String, Runnable> o : mObservers) {
				// The name must not be null, because equals is called on it.
				if (name.equals(o.getKey())) {
					targets.add(o.getValue());
				}
			}
		}
		for (Runnable r : targets) {
			r.run();
		}
	}
}
