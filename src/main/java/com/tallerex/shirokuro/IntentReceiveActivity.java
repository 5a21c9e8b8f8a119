/*
 * Receives a deep-link launch and stores its URI scheme as a flag in the app's private
 * preferences. After a short delay it opens the Unity player activity and closes itself, and it
 * reports the launch to Fox on each resume.
 */
package com.tallerex.shirokuro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import co.cyberz.fox.Fox;

import com.prime31.UnityPlayerNativeActivity;

public class IntentReceiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The scheme is the key, so every launch with the same scheme writes 1 to one shared
        // entry.
        edit.putInt( this.getIntent().getData().getScheme(), 1 );
        edit.commit();

		mThisActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);

	}

	private static Activity mThisActivity = null;
	/**
	 * The activity reference is static so this handler can reach it, and clearing it after the
	 * switch makes any later queued message do nothing.
	 */
	private static Handler mMoveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Intent i;

			if (mThisActivity != null) {
				i = new Intent(mThisActivity.getApplication(), UnityPlayerNativeActivity.class);
				mThisActivity.startActivity(i);
				mThisActivity.finish();
				mThisActivity = null;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// disable back key
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Replacing the stored intent lets the later Fox tracking in onResume see the newest deep
		// link.
		setIntent(intent);
	}

	@Override
	protected void onResume(){
		super.onResume();
		Fox.trackDeeplinkLaunch(this);
	}

}
