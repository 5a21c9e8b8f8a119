/*
 * Keeps the SDK's process-wide login state in one lazily created instance. It loads the access
 * token, login type and user from private shared preferences, and opens the dashboard login when
 * no token is stored. It also runs the browser login and takes its OAuth callback back. The
 * constructor subscribes to four notification-center events and forwards each to the current
 * activity. On a callback with a matching state, the token is checked against the person endpoint,
 * stored with the user's id and nickname, and registered through BsmoAppUse. Then the activity
 * named by the bsmo_callback_activity string resource starts. Most methods read
 * BsmoHelpers.getCurrentActivity(), which initialize sets.
 */
package com.tallerex.dranobex.sdk.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.util.HashMap;
import java.util.UUID;

import jp.dranobex.chat.BsmoLobiManager;

public class Dranobex {
	
	/**
	 * Set once, under the class lock, in getSharedInstance.
	 */
	private static Dranobex mDranobex = null;
	
	/**
	 * This class only ever clears these two flags, right before it starts the callback or web
	 * activity.
	 */
	public boolean needDashboardLogin;
	public boolean needDashboardAppTop;
	
	private BsmoRequestDownloader mRequests = new BsmoRequestDownloader();
	/**
	 * A null value means not authorized. It is loaded in authorization, set after a successful
	 * callback and cleared in removeUserInfo.
	 */
	private String mAccessToken;
	private String mConsumerkey;
	private String mLoginType;
	/**
	 * Stays null until setSupportedBilling is called, so isSupportedBilling can return null.
	 */
	private Boolean mSupportedBilling;
	/**
	 * Starts true. initialize sets it false for packages under the platform prefix, and only then
	 * do the auth-error and user-changed handlers clear chat info.
	 */
	private boolean mIsSDK = true;
	private BsmoUser mCurrentUser;
	
	
	/**
	 * Only the thread that creates the instance runs authorization. By then the field is set, so
	 * the nested getSharedInstance call returns it without recursing.
	 */
	public static Dranobex getSharedInstance() {
        boolean initialize = false;
        if (mDranobex == null) {
            synchronized (Dranobex.class) {
                if (mDranobex == null) {
                	mDranobex = new Dranobex();
                    initialize = true;
                }
            }
        }

        if(initialize){
        	// The login type is null here, so the stored login type decides whether the dashboard
        	// login opens.
        	Dranobex.getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(),null);
        }

        return mDranobex;
	}
	
	public boolean isAuthorized(){
		return mAccessToken != null;
	}
	
	public void initialize(Activity activity, Bundle savedInstanceState) {
		BsmoHelpers.setCurrentActivity(activity);
		
		// Apps of the platform itself are not treated as SDK clients
		mIsSDK = !activity.getPackageName().startsWith("com.tallerex.dranobex.android");
		
		// Only the first initialize reads the consumer key; later calls keep that value.
		if (mConsumerkey == null) {
			mConsumerkey = activity.getString(getSharedInstance().getResourceId(R.string.bsmo_consumer_key,
                    "string", "bsmo_consumer_key"));
		}
		if (savedInstanceState != null) {
			initializeImpl(savedInstanceState);
		}
	}
	
	private void initializeImpl(Bundle savedInstanceState) {
		restore(savedInstanceState);
	}
	
	public void restore(Bundle savedInstanceState) {
	}

	public void save(Bundle outState) {
	}

    /**
     * Each handler checks for a current activity before touching it. The cast follows
     * BsmoHelpers.isUseNativeActivity, so the activity must extend the matching base class or a
     * ClassCastException follows.
     */
    private Dranobex() {
    	BsmoNotificationCenter.getSharedInstance().addObserver(this, "authError", new Runnable() {
			
			@Override
			public void run() {
				BsmoLogUtil.d("DranobexSDK", "Auth error アクセストークン削除");
				// After logout, pressing the alert's button re-runs authorization with
				// "requiredLogin". With no token left, that opens the dashboard login.
				BsmoHelpers.logout();
				
				if(!mIsSDK)
					BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
				if(BsmoHelpers.getCurrentActivity() != null)
					BsmoHelpers.alert(null, BsmoHelpers.getCurrentActivity().getString(getSharedInstance()
                        .getResourceId(R.string.bsmo_error_invalid_accesstoken,
                                "string", "bsmo_error_invalid_accesstoken")),
                        new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								authorization(BsmoHelpers.getCurrentActivity(),"requiredLogin");
							}
						});
			}
		});
    	BsmoNotificationCenter.getSharedInstance().addObserver(this, "PFversionError", new Runnable() {
			
			@Override
			public void run() {
				if(BsmoHelpers.getCurrentActivity() != null){
					if(BsmoHelpers.isUseNativeActivity)
            		((BsmoBaseNativeActivity)BsmoHelpers.getCurrentActivity()).dranobexPFVersionUpRequest();
		            else
		             ((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexPFVersionUpRequest();
				}
			}
		});
    	BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", new Runnable() {
			
			@Override
			public void run() {
				if(!mIsSDK)
					BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
				
				if(BsmoHelpers.getCurrentActivity() != null){
					if(BsmoHelpers.isUseNativeActivity)
            		((BsmoBaseNativeActivity)BsmoHelpers.getCurrentActivity()).dranobexCurrentUserChanged();
					else
					 ((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexCurrentUserChanged();
				}
			}
		});
    	BsmoNotificationCenter.getSharedInstance().addObserver(this, "completeAuth", new Runnable() {
			
			@Override
			public void run() {
				if(BsmoHelpers.getCurrentActivity() != null){
					if(BsmoHelpers.isUseNativeActivity)
            		((BsmoBaseNativeActivity)BsmoHelpers.getCurrentActivity()).dranobexDidAuthorized();
					else
					 ((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexDidAuthorized();
				}
			}
		});
    }
	
	/**
	 * Always asks for "requiredLogin", whatever type is stored.
	 */
	public void authorization(Activity activity) {
		authorization(activity,"requiredLogin");
	}

	/**
	 * A null loginType falls back to the stored type, then to "login". Example: no token is stored
	 * and the stored type is "optionalLogin", so the dashboard login opens. If nothing is stored,
	 * the type becomes "login", nothing opens, and the instance stays unauthorized.
	 */
	public void authorization(Activity activity, String loginType) {
		SharedPreferences preferences = BsmoHelpers.getSharedPreferencesPrivate();
		mAccessToken = preferences.getString("access_token", null);
		mLoginType = preferences.getString("loginType", null);
		if(mLoginType == null)
			mLoginType = "login";
		
		if(loginType == null)
			loginType = mLoginType;
		
		if (isAuthorized()) {
			// Either value may be null if it was never stored; BsmoUser receives it as is.
			String userId = preferences.getString("userId", null);
			String userNickname = preferences.getString("nickname", null);
			
			HashMap<String, String> userMap = new HashMap<String, String>();
			userMap.put("id", userId);
			userMap.put("nickname", userNickname);
			mCurrentUser = new BsmoUser(userMap);
			
		} else {
			if ("optionalLogin".equals(loginType)||"requiredLogin".equals(loginType)) {
				BsmoDashboard.go(activity, "login");
				return;
			}
		}
	}

	/**
	 * Does nothing when a token is already held. Otherwise the login page opens in whatever app
	 * handles ACTION_VIEW, and its result comes back through oauthCallback.
	 */
	public void oauthAuthorization(final Activity activity) {
		if (isAuthorized()) {
			return;
		}

		final String baseUrl = "https://www.sdk-platform.example/m/login/";
		// The callback URL is the bsmo_callback_scheme resource plus "://callback". The state
		// parameter is stored first so that oauthCallback can match it.
		Uri authUrl = Uri.parse(baseUrl).buildUpon()
				.appendQueryParameter("consumer_key", activity.getString(R.string.bsmo_consumer_key))
				.appendQueryParameter("callback_url", activity.getString(R.string.bsmo_callback_scheme) + "://callback")
				.appendQueryParameter("enable_sns_login", "1")
				.appendQueryParameter("state", newOAuthState()).build();

		Log.d("dbg",
				"consumerKey="
						+ activity.getString(getSharedInstance().getResourceId(
								R.string.bsmo_consumer_key, "string", "bsmo_consumer_key")));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(authUrl);
		activity.startActivity(intent);
	}

	public void oauthCallback(final Uri uri,final BsmoBaseActivity bsmoBaseActivity) {
		BsmoLogUtil.d("DranobexSDK", "oauthCallback " + uri.getScheme() + "://" + uri.getHost());

		// Only a callback that brings back the state this app issued carries a token it takes
		SharedPreferences statePreferences = BsmoHelpers.getSharedPreferencesPrivate();
		String state = statePreferences.getString("oauth_state", null);
		// The state is removed before comparing, so each stored state serves one callback only. A
		// repeated callback finds null and counts as a failed login.
		statePreferences.edit().remove("oauth_state").commit();
		// The token is taken only when a stored state exists and equals the query's state.
		// Anything else goes to the failure branch.
		final String accessToken = state != null && state.equals(uri.getQueryParameter("state"))
				? uri.getQueryParameter("access_token") : null;
		final String sns = uri.getQueryParameter("sns");
		
		if(accessToken != null){//ログイン成功
			HashMap<String, String> postParam = new HashMap<String, String>();
			postParam.put("accessToken", accessToken);
			postParam.put("consumerKey", BsmoHelpers.getCurrentActivity().getString(getSharedInstance().getResourceId(R.string.bsmo_consumer_key,
	                "string", "bsmo_consumer_key")));
			
			mRequests.startRequestResponseItem("rest/wapi/person/@me/@self/", postParam, "entry", new BsmoOnRequestResultListener<HashMap<String, String>>() {

				@Override
				public void onError(int errorCode, int statusCode) {
					BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);
					if(BsmoHelpers.getCurrentActivity()!= null){
						// A 412 status leaves the current activity open; any other error finishes
						// it.
						if(statusCode != 412){
							BsmoHelpers.getCurrentActivity().finish();
						}
					}
				}

				@Override
				public void onResponse(int statusCode, HashMap<String, String> item) {
					if (statusCode != 200) {
						BsmoLogUtil.d("DranobexSDK", "statusCode=" + statusCode);
						if(BsmoHelpers.getCurrentActivity() != null)
						BsmoHelpers.getCurrentActivity().finish();
						return;
					}

					SharedPreferences preferences = BsmoHelpers.getSharedPreferencesPrivate();
					String currentUserAccessToken = preferences.getString("access_token", null);
					// A stored non-empty token means another session is being replaced.
					// "userChanged" is posted before removeUserInfo clears that token.
					if (currentUserAccessToken != null && currentUserAccessToken.length() > 0) {//aaa->bbbのログイン
						BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
					}
					
					// Clears cookies and chat info as well, before the new token, id and nickname
					// are written.
					removeUserInfo();
					
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("access_token", accessToken);
					edit.putString("userId", item.get("id"));
					edit.putString("nickname", item.get("nickname"));
					edit.commit();
					
					mAccessToken = accessToken;
					mCurrentUser = new BsmoUser(item);
					
					BsmoLogUtil.d("DranobexSDK", "oauthCallback onResponse " + statusCode + "," + item);
					
					// If registration fails, the user is logged out and the callback activity
					// never starts.
					new BsmoAppUse().registAppUse(new BsmoOnRequestResultListener<HashMap<String,String>>() {

						@Override
						public void onError(int errorCode, int statusCode) {
							BsmoLogUtil.d("DranobexSDK", "app_use onError " + errorCode + "," + statusCode);
							BsmoHelpers.logout();
							if(BsmoHelpers.getCurrentActivity() != null)
								BsmoHelpers.getCurrentActivity().finish();
						}

						@Override
						public void onResponse(int httpCode, HashMap<String, String> item) {
							BsmoLogUtil.d("DranobexSDK", "app_use onResponse");
							BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
							if(BsmoHelpers.getCurrentActivity() != null)
								BsmoHelpers.getCurrentActivity().finish();
							
							Integer callbackType = null;
							
							// An sns value of "1" becomes callback type 3, which
							// startCallBackActivity sends under the SNS-login extra. Any other
							// value sends no extra.
							if("1".equals(sns)){
								callbackType = Integer.valueOf(3);
							}
							
							startCallBackActivity(bsmoBaseActivity,callbackType);
						}
					});
				}
			});
		}else{
			//ログイン失敗
			startCallBackActivity(bsmoBaseActivity,null);
		}
	}
	
	/** The callback link that this app itself hands on, with a new state stored for it. */
	public Uri withOAuthState(String callbackUrl) {
		// One preference key holds the state, so each call replaces the state issued before it. A
		// callback carrying an older state then fails the match in oauthCallback.
		return Uri.parse(callbackUrl).buildUpon().appendQueryParameter("state", newOAuthState()).build();
	}

	/** Stores a new state value for the next OAuth callback and returns it. */
	private String newOAuthState() {
		String state = UUID.randomUUID().toString();
		// commit writes synchronously, so the state is stored before the link leaves the app.
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("oauth_state", state).commit();
		return state;
	}

	public void twitterCallback(final Uri uri,final BsmoBaseActivity bsmoBaseActivity){
		
		// Taken before the web activity starts, so the activity finished afterwards is the one
		// current on entry.
		Activity currentActivity = BsmoHelpers.getCurrentActivity();
		Intent intent = new Intent(bsmoBaseActivity.getApplicationContext(), BsmoWebActivity.class);  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		
		intent.putExtra("url", uri.toString());
		needDashboardAppTop = false;
        needDashboardLogin = false;
		bsmoBaseActivity.startActivity(intent);
		
		if (currentActivity != null) {
		    currentActivity.finish();
		}
	}

	/**
	 * Resolves the target class from the name in the bsmo_callback_activity string. If no such
	 * class exists, it logs and returns without starting anything or finishing the current
	 * activity.
	 */
	private void startCallBackActivity(Activity activity,Integer callbackType){
		Class<?> cls = null;
		try {
			cls = Class.forName(activity.getString(getSharedInstance().getResourceId(R.string.bsmo_callback_activity, "string",
          "bsmo_callback_activity")));
		} catch (ClassNotFoundException e) {
			BsmoLogUtil.e("busihmoSDK", "ClassNotFoundException:"+ activity.getString(getSharedInstance().getResourceId(R.string.bsmo_callback_activity, "string",
                    "bsmo_callback_activity")));
		}
		if (cls == null)
			return;

		Activity currentActivity = BsmoHelpers.getCurrentActivity();
		Intent intent = new Intent(activity.getApplicationContext(), cls);
		
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// A null type adds no extra, and 3 uses the SNS-login key. Any other value would use the
		// event-notify key; this class only passes null or 3.
		if(callbackType != null){
			// 3 marks a login through an SNS account
			if(callbackType.intValue() == 3){
				intent.putExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", callbackType);
			}else{
				intent.putExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", callbackType);
			}
		}
	    
	    needDashboardAppTop = false;
        needDashboardLogin = false;
		activity.startActivity(intent);

		if (currentActivity != null) {
		    currentActivity.finish();
		}
	}
	
	/**
	 * Removes the token, user id and nickname but keeps the stored loginType, so the next
	 * authorization still uses it. Chat info is cleared whatever isSDK returns.
	 */
	public void removeUserInfo(){
		SharedPreferences preferences = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove("access_token");
		edit.remove("userId");
		edit.remove("nickname");
		edit.commit();

		mAccessToken = null;
		mCurrentUser = null;
		removeCookie();
		
		BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
		
		BsmoLogUtil.d("DranobexSDK", "removeUserInfo");
	}
	
	public void removeCookie(){
		// CookieSyncManager is created first because older Android versions require it before
		// CookieManager is used.
		CookieSyncManager.createInstance(BsmoHelpers.getCurrentActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}

	public String getConsumerKey() {
		return mConsumerkey;
	}
	
	public BsmoUser getCurrentUser() {
		return mCurrentUser;
	}
	
	public String getLoginType() {
		return mLoginType;
	}
	
	public Boolean isSupportedBilling() {
		return mSupportedBilling;
	}
	
	public void setSupportedBilling(boolean supportedBilling) {
		mSupportedBilling = supportedBilling;
	}
	
	public boolean isSDK(){
		return mIsSDK;
	}
	
	public void setCurrentUser(BsmoUser user) {
		mCurrentUser = user;
	}

	/**
	 * Returns null when no install key has been stored.
	 */
	public String getInstallKey(){
		SharedPreferences preferences = BsmoHelpers.getSharedPreferencesPrivate();
		return preferences.getString("PREF_INSTALL_KEY", null);
	}
	
	public boolean isUseNativeActivity(){
		
	        return BsmoHelpers.isUseNativeActivity;
	}
	
	public int getResourceId(int id, String tag, String name) {
    	return getResourceId(BsmoHelpers.getCurrentActivity(),id, tag, name);
	}
	
	/**
	 * The result comes from getIdentifier on the name and type, looked up in the current
	 * activity's package. It is 0 when no such resource exists. A current activity is required
	 * even when a context is passed.
	 */
	public int getResourceId(Context context,int id, String tag, String name) {
    	BsmoLogUtil.d("getResourceId", BsmoHelpers.getCurrentActivity().getPackageName()+"."+tag+"."+name);
    		return context.getResources().getIdentifier(name, tag,
                    BsmoHelpers.getCurrentActivity().getPackageName());
	}

    public boolean setAppUseOption(String option){
    
    	// A null or empty option writes nothing and returns false. Otherwise the result of commit
    	// is returned.
    	if(option == null || option.length() <= 0)
    		return false;
    	
    	SharedPreferences preferences = BsmoHelpers.getSharedPreferencesPrivate();

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("PREF_APPLI_OPTION_KEY", option);
		return edit.commit();
    }
	
}
