/*
 * Lets a host app open Lobi chat by calling the Lobi SDK only through reflection, so the app still
 * runs when that SDK is not on the classpath. getSharedInstance resolves the SDK classes, static
 * methods and the SUCCESS constant once into static fields that every later call uses.
 * presentLobiChat shows a loading dialog, refreshes the current Dranobex user when an access token
 * is stored, then chains asynchronous steps: sign up with the stored encrypted id and IV, upload
 * an avatar, set the nickname, and present the group list. Each step starts the next from inside a
 * dynamic-proxy callback, and the one shared dialog is dismissed when the chain fails or finishes.
 */
package jp.dranobex.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* @file
* @brief LobiChat管理クラス
*
* BsmoLobiManagerは、Bushimoユーザー以外でもLobiChatが利用できるようにするためクラスです
* リフレクションを利用して、LobiSDKのメソッドを呼び出します
*
*/
public class BsmoLobiManager {
	
	/// シングルトンインスタンス
	private static BsmoLobiManager	mThis;
	
	/**
	 * Resolved by name in getSharedInstance. If any lookup before it fails, classLobiChat stays
	 * null, and isEnableLobi treats that as the SDK being absent.
	 */
	private static Class<?> classLobiCore;
	private static Class<?> classLobiCoreAPI;
	private static Class<?> classLobiCoreAPICallback;
	private static Class<?> classLobiChat;
	private static Class<?> classLobiChatGroupListType;
	
	/**
	 * All of these are invoked with a null receiver, so they must be static members of the SDK
	 * classes.
	 */
	private static Method methodSetupWithContext;
    private static Method methodSetupWithContextAndClientId;
	private static Method methodSignupWithBaseName;
	private static Method methodUpdateUserIcon;
	private static Method methodUpdateUserName;
	private static Method methodPresentGroupList;
	/**
	 * Static int SUCCESS constant of the callback interface, read with getInt(null) and compared
	 * with the result code in each proxy callback.
	 */
	private static Field fieldSuccess;
	
	/**
	 * One dialog is shared by the whole sign-up chain. It is set to null on dismissal so that the
	 * next createLoadingDialog builds a fresh one.
	 */
	private ProgressDialog mDialog = null;
	
	/**
	 * BsmoLobiManagerインスタンスの取得
	 * @return	LobiManagerのSharedInstance
	 */
	public static BsmoLobiManager getSharedInstance() {
		//
		// SharedInstance生成。スレッドセーフな実装。
		boolean flgInitLobiReflections = false;
		// Double-checked locking. The flag is true only in the call that actually created the
		// instance, so the reflection lookups below run once.
		if (mThis == null) {
			synchronized(BsmoLobiManager.class) {
				if (mThis == null) {
					mThis = new BsmoLobiManager();
					flgInitLobiReflections = true;
				}
			}
		}
		//
		// リフレクションでLobiSDKのクラスとメソッドを取得する処理
		if (flgInitLobiReflections) {
			// The lookups run in order, and the first missing class or member skips all later
			// ones, leaving their fields null. The exceptions are only printed, so the instance is
			// returned either way.
			try {
				classLobiCore = Class.forName("com.kayac.lobi.sdk.LobiCore");
				classLobiCoreAPI = Class.forName("com.kayac.lobi.sdk.LobiCoreAPI");
				classLobiCoreAPICallback = Class.forName("com.kayac.lobi.sdk.LobiCoreAPI$APICallback");
				classLobiChat = Class.forName("com.kayac.lobi.sdk.chat.LobiChat");
				classLobiChatGroupListType = Class.forName("com.kayac.lobi.sdk.chat.LobiChat$GroupListType");
				//
				methodSetupWithContext = classLobiCore.getMethod("setup", Context.class);
				methodSetupWithContextAndClientId = classLobiCore.getMethod("setup", Context.class, String.class);
				// The callback interface type has to be in the parameter list for getMethod to
				// match the SDK signature.
				methodSignupWithBaseName = classLobiCoreAPI.getMethod("signupWithBaseName", String.class, String.class, String.class, classLobiCoreAPICallback);
				methodUpdateUserIcon = classLobiCoreAPI.getMethod("updateUserIcon", File.class, classLobiCoreAPICallback);
				methodUpdateUserName = classLobiCoreAPI.getMethod("updateUserName", String.class, classLobiCoreAPICallback);
				methodPresentGroupList = classLobiChat.getMethod("presentGroupList");
				fieldSuccess = classLobiCoreAPICallback.getField("SUCCESS");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return mThis;
        
	}
	
	/**
	 * LobiCoreをセットアップするメソッド.
	 * @param context
	 */
	public void initLobi(Context context) {
		try {
			BsmoLogUtil.d("BsmoLobiManager.initLobi");
			methodSetupWithContext.invoke(null, context);
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Lobiを利用可能か判定するメソッド.
	 * LobiSDKの存在をクラスがロードできるかで判定し、クライアントidが設定されているかも確認する。
	 * @return
	 */
	public boolean isEnableLobi() {
		// Needs both the loaded SDK and a non-empty client id. For example, an empty
		// lobi_client_id resource gives false even when the SDK classes loaded.
		String lobiClientId = getLobiClientId();
		return classLobiChat != null && lobiClientId.length() > 0;
	}
	
	/**
	 * 指定したContextのリソースのクライアントidでLobiを利用可能か判定するメソッド
	 * @return
	 */
	public boolean isEnableLobi(Context context) {
		// Reads the id straight from the given context through R, not through the resource-id
		// lookup that getLobiClientId uses.
		String clientId = context.getString(R.string.lobi_client_id);
		return classLobiChat != null && clientId.length() > 0;
	}
	
	/**
	 * Lobiに登録済みかを判定するメソッド
	 * @return
	 */
	public boolean isRegisteredLobiUse() {
		// Registration is judged only by the stored encrypted id. The IV is not checked.
		String encryptedExId = getEncryptedExIdFromPreference();
		return ( encryptedExId != null && encryptedExId.length() > 0 );
	}
	
	/**
	 * LobiチャットをPresentするメソッド
	 */
	public boolean presentLobiChat(Context context) {
		// Takes all three values from resources and preferences. The id and IV are null if
		// putLobiInfoToPreference was never called.
		return presentLobiChat(getLobiClientId(), getEncryptedExIdFromPreference(), getEncryptIvFromPreference(), context);
	}
	
	/**
	 * Returns true on every path. The outcome is reported later, through the dialog, an alert or
	 * the chat screen, because all later steps are asynchronous.
	 */
	public boolean presentLobiChat(final String clientId, final String encryptedExId, final String encryptIv, final Context context) {
		// The dialog is shown first, so every ending of the chain, on success or failure, has to
		// reach dismissLoadingDialog.
		createLoadingDialog();
		
		// Bushimoから取得した情報をもとにLobiアクセスを行う
		// まず前提としてBushimoにアクセスする
		SharedPreferences sp = BsmoHelpers.getSharedPreferencesPrivate();
		// The token saved by an earlier login decides which path runs: with no token the user is a
		// guest and sign-up starts at once.
		String accessToken = sp.getString("access_token", null);
		
		// 前回ログイン時のアクセストークンがなければ、ゲストとみなす
		if(accessToken == null){
			return signupToLobi(clientId, encryptedExId, encryptIv, context);
		}
		
		// 前回ログイン時のアクセストークンがあったならアカウントが生きているかの判断のため
		// すでにセットされているアクセストークンが有効かを調べる
		String consumerKey = BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_consumer_key, "string","bsmo_consumer_key"));
		
		HashMap<String, String> formFields = new HashMap<String, String>();
		formFields.put("accessToken", accessToken);
		formFields.put("consumerKey", consumerKey);
		
		BsmoRequestDownloader requestDownloader = new BsmoRequestDownloader();
		// The asynchronous profile request returns the "entry" object as a map. That map becomes
		// the current user, so the later nickname and avatar steps can read it through
		// getCurrentUser.
		requestDownloader.startRequestResponseItem("rest/wapi/person/@me/@self/", formFields, "entry", new BsmoOnRequestResultListener<HashMap<String, String>>(){
			
			public void onResponse(int statusCode, HashMap<String, String> result) {
				// Any non-200 status ends the chain here: the dialog is dismissed and no Lobi
				// sign-up happens.
				if( statusCode != 200) {
					BsmoLogUtil.d("DranobexSDK", "statusCode="+statusCode);
					dismissLoadingDialog();
					return;
				}
				
				Dranobex.getSharedInstance().setCurrentUser(new BsmoUser(result));
				signupToLobi(clientId, encryptedExId, encryptIv, context);
			}
			
			public void onError(int errorCode, int statusCode) {
				BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);
				dismissLoadingDialog();
			}
			
		});
		
		return true;
	}
	
	/**
	 * First Lobi step. It sets up the SDK with the client id, then signs up. On a successful
	 * callback it moves on to applyAvatar and leaves the dialog open for the later steps.
	 */
	private boolean signupToLobi(final String clientId, final String encryptedExId, final String encryptIv, final Context context) {

		BsmoLogUtil.d("BsmoLobiManager", "signupToLobi with clientId : " + clientId + "\n" +
											"encryptedExId : " + encryptedExId + "\n" + 
											"encryptIv : " + encryptIv);
		
		try {
			String userName = getLobiDefaultName();
			
			Dranobex dranobex = Dranobex.getSharedInstance();
			// For an authorized Dranobex user the nickname replaces the default Lobi name from
			// resources.
			if(dranobex.isAuthorized()){
				userName = dranobex.getCurrentUser().getNickname();
			}
			//
			// Lobi APIのCallbackを受け取る時の処理
			InvocationHandler apiCallbackHandle = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					
					if ("onResult".equals(method.getName())) {
						// onResultのoverride
						int code = (Integer)args[0];
						JSONObject response = (JSONObject)args[1];
						
						// Success needs three things: a code equal to SUCCESS, a non-null
						// response, and a "success" value of "1". A missing field defaults to "0",
						// so a SUCCESS code with {"success":"0"} or no field still shows the error
						// alert.
						if ((fieldSuccess.getInt(null)==code)&&(response != null)&&(TextUtils.equals("1", response.optString("success", "0")))) {
							// 成功
							BsmoLogUtil.d("BsmoLobiManager", " -> succeeded! code(" + code + ")");
							// The dialog stays open here because applyAvatar takes over the chain.
							applyAvatar();
						} else {
							BsmoLogUtil.e("BsmoLobiManager", " -> failed... code(" + code + ") " + (response!=null ? parseError(response) : "no response") );
							String message = BsmoHelpers.getSharedContext().getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error, "string", "bsmo_error"));
							BsmoHelpers.alert(null, message);
							dismissLoadingDialog();
						}
					}
					else {
						// onResult以外の呼び出しではローディングを閉じる
						dismissLoadingDialog();
					}
					return null;
				}
			};
			// Lobi apiのCallbackを受け取るhandlerのproxy object
			Object apiCallback = Proxy.newProxyInstance(
					classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback },
					apiCallbackHandle
					);
			

            // The SDK must be set up with the client id before signupWithBaseName is called on the
            // next lines.
            methodSetupWithContextAndClientId.invoke(null, context, clientId);
			BsmoLogUtil.d("BsmoLobiManager", "signupWithBaseName \u30fb\u30fb\u30fb");
			// The arguments follow the signature resolved in getSharedInstance: name, encrypted
			// id, IV, callback. The call returns before the result, which arrives through the
			// proxy.
			methodSignupWithBaseName.invoke(null, userName, encryptedExId, encryptIv, apiCallback);
		
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		}
				
		return true;
	}
	
	
	
	//
	// 以下、更新処理系
	// アバター登録の為にBushimoからのダウンロードと
	// 指定したディレクトリにファイルを保存しないといけません
	//
	
	private boolean applyAvatar() {
		
		// An authorized user gets their thumbnail downloaded and uploaded; anyone else gets the
		// bundled default icon. On the download path this returns true before the download
		// finishes.
		BsmoLogUtil.d("BsmoLobiManager", "applyAvatar \u30fb\u30fb\u30fb");
		Dranobex dranobex = Dranobex.getSharedInstance();
		if(dranobex.isAuthorized()){
			
			String imageUrl = dranobex.getCurrentUser().getThumbnailUrl();
			
			// Builds "<data package dir>/bsmo/". The trailing separator lets the file name be
			// appended directly at the step below.
			StringBuffer folderPath = new StringBuffer();
			folderPath.append(BsmoHelpers.getDataPackageDir());
			folderPath.append(File.separator);
			folderPath.append("bsmo");
			folderPath.append(File.separator);
			
			File folder = new File(folderPath.toString());
	        // Creates the directory so that the download can write the file into it.
	        if(!folder.exists()){
	            folder.mkdirs();
	        }
	        
	        // ファイル名決め
	        BsmoRequestDownloader requestDownloader = new BsmoRequestDownloader();
	        // append changes folderPath itself, so filePath becomes "<data package
	        // dir>/bsmo/profile_thumbnail.png".
	        final String filePath = folderPath.append("profile_thumbnail.png").toString();
	        
	        requestDownloader.startRequestResponseFile(imageUrl, new HashMap<String, String>(), filePath, new BsmoOnRequestResultListener<String>(){
				
				// The statusCode and path arguments are not read. The icon is taken from the
				// filePath built above.
				public void onResponse(int statusCode, String path) {
					
					BsmoLogUtil.d("download Dranobex avatar image done " + filePath);
					
					File iconFile = new File(filePath);
					applyAvatar(iconFile);
				}
				// A failed download falls back to the default icon, so the nickname and chat steps
				// still run.
				public void onError(int errorCode, int statusCode) {
					BsmoLogUtil.e("download Dranobex avatar image error", String.valueOf(errorCode));
					File iconFile = getDefaultIcon();
					applyAvatar(iconFile);
				}
			});
	        
	        return true;
			
		}else{
			File iconFile = getDefaultIcon();
			return applyAvatar(iconFile);
		}
	}
	
	/**
	 * Copies the asset bsmo_img/default_icon.png to icon.png in the cache directory the first
	 * time, and later calls reuse that cached file. If an IOException occurs, the File is still
	 * returned whether or not it was written.
	 */
	private File getDefaultIcon() {
		
		BsmoLogUtil.d("BsmoLobiManager", "use default icon");
		
		File file = new File(BsmoHelpers.getSharedContext().getCacheDir(), "icon.png");
		if (file.exists()) {
			BsmoLogUtil.d("BsmoLobiManager", " -> found in cache!");
			return file;
		}
		
		BsmoLogUtil.d("BsmoLobiManager", " -> not found in cache. Create new one.");
		InputStream input;
		try {
			input = BsmoHelpers.getSharedContext().getAssets().open("bsmo_img/default_icon.png");
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream. The loop copies in chunks of up to 1024 bytes, and
			// writing a zero-length read is harmless.
			while( (length = input.read(buffer)) >= 0) {
				output.write(buffer, 0, length);
			}
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}
	
	/**
	 * Second Lobi step, which uploads the icon file. Its callback goes on to set the nickname
	 * whether the upload succeeded or not. Returns true once the upload call has started, not when
	 * it completes.
	 */
	private boolean applyAvatar(final File file) {
		
		
		boolean success = false;
		try {
			//
			// Lobi APIのCallbackを受け取る時の処理
			InvocationHandler apiCallbackHandle = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					
					if ("onResult".equals(method.getName())) {
						// onResultのoverride
						int code = (Integer)args[0];
						//
						// codeのステータスの判定
						if (fieldSuccess.getInt(null)==code) {
							BsmoLogUtil.d("BsmoLobiManager", " -> succeeded! code(" + code + ")");
						} else {
							JSONObject response = (JSONObject)args[1];
							BsmoLogUtil.d("BsmoLobiManager", " -> failed... code(" + code + ") " + (response!=null ? parseError(response) : "no response") );
						}
						//
						// ニックネームの設定へ
						String userName = getLobiDefaultName();
						Dranobex dranobex = Dranobex.getSharedInstance();
						if(dranobex.isAuthorized()){
							userName = dranobex.getCurrentUser().getNickname();
						}
						applyNickName(userName);
						
					}
					return null;
				}
			};
			// Lobi apiのCallbackを受け取るhandlerのproxy object
			Object apiCallback = Proxy.newProxyInstance(
					classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback },
					apiCallbackHandle
					);
			
			methodUpdateUserIcon.invoke(null, file, apiCallback);
			success = true;
			
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
		}
		return success;
	}
	
	/**
	 * Third Lobi step. Its callback opens the chat whether the name update succeeded or not, and
	 * it returns true once the call has started.
	 */
	private boolean applyNickName(String user_name) {
		
		BsmoLogUtil.d("BsmoLobiManager", "applyNickName \"" + user_name + "\" \u30fb\u30fb\u30fb");
		boolean success = false;
		try {

			//
			// Lobi APIのCallbackを受け取る時の処理
			InvocationHandler apiCallbackHandle = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					
					if ("onResult".equals(method.getName())) {
						// onResultのoverride
						int code = (Integer)args[0];
						//
						// codeのステータスの判定
						if (fieldSuccess.getInt(null)==code) {
							BsmoLogUtil.d("BsmoLobiManager", " -> succeeded! code(" + code + ")");
						} else {
							JSONObject response = (JSONObject)args[1];
							BsmoLogUtil.d("BsmoLobiManager", " -> failed... code(" + code + ") " + (response!=null ? parseError(response) : "no response") );
						}
						
						// チャットオープン
						openLobiChat();
						
						
					}
					return null;
				}
			};
			// Lobi apiのCallbackを受け取るhandlerのproxy object
			Object apiCallback = Proxy.newProxyInstance(
					classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback },
					apiCallbackHandle
					);
			
			// LobiSDKのupdateUserNameに上記で定義したCallbackの実装クラスのproxyを渡してメソッドを起動
			methodUpdateUserName.invoke(null, user_name, apiCallback);
			success = true;
		
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
		}
		return success;
	}
	
	

	/**
	 * Last step. The finally block closes the dialog whether presentGroupList ran or threw one of
	 * the caught exceptions.
	 */
	private boolean openLobiChat() {
		boolean success = false;
		try {
			BsmoLogUtil.d("BsmoLobiManager", "openLobiChat");
			
			// Lobi はここでチャットリストを開く
			methodPresentGroupList.invoke(null);
			success = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			dismissLoadingDialog();
		}
		return success;
	}

	/**
	 * 提供されたIDとIVをPreferenceへ保存する。 それぞれのkeyは自動で決定。
	 * @param encryptedExId
	 * @param encryptIv
	 */
	public void putLobiInfoToPreference(String encryptedExId, String encryptIv) {
		// Both values are stored under fixed keys and commit writes them synchronously. They are
		// read back by presentLobiChat(Context) and isRegisteredLobiUse.
		SharedPreferences.Editor ed = BsmoHelpers.getSharedPreferencesPrivate().edit();
		ed.putString("PREF_LOBI_ENC_EX_ID", encryptedExId);
		ed.putString("PREF_LOBI_ENC_IV", encryptIv);
		ed.commit();
	}
	/**
	 * Preferenceに保存したIDとIVを削除する。
	 */
	public void removeLobiInfoFromPreference() {
		// Once both keys are removed, isRegisteredLobiUse returns false until new values are
		// stored.
		SharedPreferences.Editor ed = BsmoHelpers.getSharedPreferencesPrivate().edit();
		ed.remove("PREF_LOBI_ENC_EX_ID");
		ed.remove("PREF_LOBI_ENC_IV");
		ed.commit();
	}
	private String getEncryptedExIdFromPreference() {
		return BsmoHelpers.getSharedPreferencesPrivate().getString("PREF_LOBI_ENC_EX_ID", null);
	}
	private String getEncryptIvFromPreference() {
		return BsmoHelpers.getSharedPreferencesPrivate().getString("PREF_LOBI_ENC_IV", null);
	}
	
	private String getLobiClientId() {
		return getLobiClientId(BsmoHelpers.getCurrentActivity());
	}
	
	private String getLobiClientId(Context context) {
		// The resource id comes from Dranobex.getResourceId, given the R constant together with
		// its type and name.
		return context.getString(Dranobex.getSharedInstance().getResourceId(R.string.lobi_client_id, "string", "lobi_client_id"));
	}
	
	private String getLobiDefaultName() {
		return getLobiDefaultName(BsmoHelpers.getCurrentActivity());
	}
	
	private String getLobiDefaultName(Context context) {
		return context.getString(Dranobex.getSharedInstance()
				.getResourceId(R.string.lobi_default_name, "string", "lobi_default_name"));
	}
	
	/**
	 * Joins the "error" array into one log line per entry. For example, ["bad","x"] gives "(0)
	 * bad\n(1) x", a missing array gives "error", and an empty array gives "".
	 */
	private String parseError(JSONObject result) {
		String errorMessage = "";

		JSONArray errors = result.optJSONArray("error");
		if (errors == null) {
			errorMessage = "error";
		} else {
			for (int i = 0; i < errors.length(); ++i) {
				if (errorMessage.length() > 0) {
					errorMessage += "\n";
				}
				errorMessage += String.format("(%d) %s", i, errors.optString(i));
			}
		}
		return errorMessage;
	}
	
	/**
	 * An already visible dialog is reused, so repeated calls do not stack dialogs. A new one is
	 * attached to the current activity and cannot be cancelled, so the user waits for the chain to
	 * close it.
	 */
	private Dialog createLoadingDialog() {
		if(mDialog != null && mDialog.isShowing()){
			return mDialog;
		}
		
		mDialog = new ProgressDialog(BsmoHelpers.getCurrentActivity(), 0);
        mDialog.setMessage("loading...");
        mDialog.setCancelable(false);
        mDialog.show();
        return mDialog;
	}
	/**
	 * After the first call mDialog is null, so any later call in the same chain does nothing.
	 */
	private void dismissLoadingDialog() {
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
