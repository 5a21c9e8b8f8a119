/*
 * Static helpers shared across the SDK. The current activity stored here is the source of the
 * shared context, the "DranobexSDK" preferences and the cache and data paths. Those helpers, and
 * alert and toast, need setCurrentActivity to have been called with a live activity first. The
 * class also checks link hosts, splits query strings and reads the EXIF rotation of an image.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.tallerex.dranobex.sdk.android.api.Dranobex;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BsmoHelpers {
	/** The platform's web hosts. */
	private static final List<String> DRANOBEX_HOSTS = Arrays.asList("www.portal.example",
			"www.service-portal.example", "www.sdk-platform.example");

	public static boolean isUseNativeActivity = false;

	public static Handler uiHandler;

	private static Activity mCurrentActivity;

	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	/** The application context of the current activity. */
	public static Context getSharedContext() {
		// Null while no activity is set; the preference and path helpers below then throw a
		// NullPointerException.
		return mCurrentActivity == null ? null : mCurrentActivity.getApplicationContext();
	}

	public static SharedPreferences getSharedPreferencesPrivate() {
		// The same preferences file that Host.storeUser writes to, so a stored token shows up
		// here.
		return getSharedContext().getSharedPreferences("DranobexSDK", Context.MODE_PRIVATE);
	}

	public static String getSdkVersion() {
		return "3.1.0";
	}

	/** Drops the current user, the stored token and the cookies. */
	public static void logout() {
		Dranobex.getSharedInstance().removeUserInfo();
	}

	public static void alert(String title, String msg) {
		alert(title, msg, null);
	}

	/**
	 * A dialog on the current activity, shown on its UI thread whatever thread calls; the listener
	 * runs when its button is pressed.
	 */
	public static void alert(final String title, final String msg, final DialogInterface.OnClickListener listener) {
		// The activity is captured when the call is made, so a later setCurrentActivity does not
		// change which activity shows the dialog.
		final Activity activity = mCurrentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener).show();
			}
		});
	}

	public static void toast(int resId) {
		Toast.makeText(getSharedContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean isDranobexSite(String url) {
		// The host must exactly equal one of the listed hosts. A link with no host yields null,
		// and null is never found in the list.
		return DRANOBEX_HOSTS.contains(Uri.parse(url).getHost());
	}

	public static HashMap<String, String> parseUrlParams(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		Uri uri = Uri.parse(url);
		// Opaque URIs have no query API; they yield an empty map instead of throwing. When a
		// parameter name appears more than once, only its first value is kept.
		if (uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				params.put(name, uri.getQueryParameter(name));
			}
		}
		return params;
	}

	public static boolean isMountedSD() {
		// Only MEDIA_MOUNTED counts as mounted; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The rotation that the image's EXIF orientation asks for, 0 when it has none. */
	public static int getRotateDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Orientations that flip or transpose the image fall to the default and give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90 :
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180 :
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270 :
					return 270;
				default :
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The cache folder for resized images, ending in a separator. */
	public static String getResizeImgCacheFilePath() {
		// Because the path ends in a separator, callers can append a file name directly, as with
		// bsmo_img/tmp.jpg under the cache directory.
		return getSharedContext().getCacheDir() + File.separator + "bsmo_img" + File.separator;
	}

	public static String getDataPackageDir() {
		return getSharedContext().getApplicationInfo().dataDir;
	}
}
