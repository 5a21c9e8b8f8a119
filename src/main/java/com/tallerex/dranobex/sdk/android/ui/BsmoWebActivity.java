package com.tallerex.dranobex.sdk.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoWebActivity extends BsmoBaseActivity {

	/**
	 * Action names are turned into URLs by BsmoDashboard.action2Url. In this class the toolbar
	 * uses ACTION_MYPAGE and ACTION_GAME, and goAction accepts any action.
	 */
	public static final String ACTION_GAME = "game";
	public static final String ACTION_MYPAGE = "mypage";
	public static final String ACTION_SETTING = "setting";
	public static final String ACTION_INFO = "info";
	public static final String ACTION_STORE = "store";
	public static final String ACTION_FAQ = "faq";
	public static final String ACTION_AVATAR = "avatar";

	/**
	 * onCreate creates this client only when it is still null, so anything set earlier is kept.
	 * Its progressbar is the single loading indicator: code shows it before a load, and the client
	 * hides it when the page finishes or an error arrives.
	 */
	public DefaultWebViewClient mClient;

	/**
	 * onCreate reads the "url" extra only when this is still null, so a value set earlier by
	 * goAction wins. overrideUrlLoading calls startsWith on it, so it must be non-null by the end
	 * of onCreate.
	 */
	public String mUrl;

	/**
	 * Holds the MediaStore entry created for the camera's output. The same value is stored under
	 * "camera_uri", so the camera result can still be handled if this field is null when the
	 * result arrives.
	 */
	private Uri mImageUri = null;

	// BoolType
	public boolean mCantClose;
	/**
	 * When true, the mypage, game and chat clicks return at once. updateButtons sets it from the
	 * "isDisableButton" extra and forces it on when not authorized; the logout paths in
	 * overrideUrlLoading also set it.
	 */
	boolean mIsButtonDisable = false;

	public int mLayoutId;

	public String mAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// getSharedInstance()を使用してこのプロジェクトがPFであるか判断する
		if (Dranobex.getSharedInstance().isSDK()) {
			// The SDK layout holds the bsmo_btn_close view that updateButtons toggles; the other
			// layout is used when isSDK is false.
			mLayoutId = Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_webview, "layout", "bsmo_webview");
		} else {
			mLayoutId = Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_pf_webview, "layout", "bsmo_pf_webview");
		}

		setContentView(mLayoutId);
		WebView webView = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
		// スクロールバーはいらないかも
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setUserAgentString("Dranobex Dashboard Android");

		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// ズームインとズームアウトのボタンを有効にする
		webView.getSettings().setBuiltInZoomControls(true);

		// Keeping an existing client lets a caller supply its own before onCreate. The default
		// override resends form data without asking when a POST page is loaded again.
		if (mClient == null) {
			mClient = new DefaultWebViewClient() {

				@Override
				public void onFormResubmission(WebView view, Message dontResend,
						Message resend) {
					resend.sendToTarget();
				}
			};
		}

		// The layout may lack a progress bar, so every later use checks this field for null.
		mClient.progressbar = (ProgressBar) findViewById(Dranobex.getSharedInstance().getResourceId(
				R.id.progressbar, "id", "progressbar"));
		webView.setWebViewClient(mClient);
		if (mUrl == null) {
			mUrl = getIntent().getStringExtra("url");
		}
		mCantClose = getIntent().getBooleanExtra("cantClose", false);
		// A value of 3 replaces mUrl with the "sns_login" page, overriding any "url" extra. Every
		// other value, including the default 0, keeps mUrl.
		switch (getIntent().getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0)) {
			// SNSログインからの呼び出し時はSNSログイン用のURLを開く
			case 3 :
				mUrl = BsmoDashboard.action2Url("sns_login");
				break;
		}

		// The "requiredLogin" login type forces the screen to be non-closable whatever the
		// "cantClose" extra said.
		if ("requiredLogin".equals(Dranobex.getSharedInstance().getLoginType())) {
			mCantClose = true;
		}

		// updateButtons reads mCantClose, so it must run after the two steps above have settled
		// that value.
		updateButtons();
		overrideUrlLoading(webView, mUrl);
		// WebViewを覆うマスクはタッチを吸収する
		View maskForWebview = findViewById(Dranobex.getSharedInstance().getResourceId(R.id.maskForWebview, "id", "maskForWebview"));
		// Returning true consumes every touch, so the mask blocks input to whatever lies beneath
		// it.
		maskForWebview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	/**
	 * Recomputes the toolbar from the intent extras and the login state. onCreate calls it, and go
	 * calls it again before each navigation.
	 */
	protected void updateButtons() {
		int visibility = View.VISIBLE;
		if (Dranobex.getSharedInstance().isSDK()) {
			// The close button is shown or hidden only in SDK mode; in the other layout it is left
			// untouched.
			visibility = mCantClose ? View.GONE : View.VISIBLE;
			findViewById(Dranobex.getSharedInstance().getResourceId(R.id.bsmo_btn_close, "id", "bsmo_btn_close")).setVisibility(visibility);
		}

		// 有効化
		if (getIntent().getBooleanExtra("isSetCloseButton", false)) {
			// "isSetCloseButton" shows a second close view; nothing here hides it again.
			findViewById(Dranobex.getSharedInstance().getResourceId(R.id.bsmoBtnClose, "id", "bsmoBtnClose")).setVisibility(View.VISIBLE);
		}

		if (getIntent().getBooleanExtra("isCloseToolBar", false)) {
			findViewById(Dranobex.getSharedInstance().getResourceId(R.id.toolBar, "id", "toolBar")).setVisibility(View.GONE);
		}

		// Only the chat icon changes here. The click is blocked separately, because onClickChat
		// returns early when chat is not enabled.
		if (!BsmoLobiManager.getSharedInstance().isEnableLobi()) {
			((ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbChat, "id", "btnTbChat")))
			.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_chat_disable, "drawable", "bsmo_tb_btn_chat_disable")));			
		}

		// This flag is re-read on every call, so go() can clear it when the extra is false and the
		// user is authorized. If the user is not authorized, it is always forced back to true.
		mIsButtonDisable = getIntent().getBooleanExtra("isDisableButton", false);

		if (!Dranobex.getSharedInstance().isAuthorized()) {
			mIsButtonDisable = true;
		}
		// 非ログイン時はボタンを無効表示にする
		if (mIsButtonDisable) {
			disableButton();
		}
	}

	/**
	 * Only swaps the mypage, game and chat icons for their disabled drawables. The clicks are
	 * blocked by the mIsButtonDisable checks, not by this method.
	 */
	private void disableButton() {
		ImageButton btn = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbMypage,
				"id", "btnTbMypage"));
		btn.setImageDrawable(getResources().getDrawable(
				Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_mypage_disable,
				"drawable", "bsmo_tb_btn_mypage_disable")));
		ImageButton game = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbGame,
				"id", "btnTbGame"));
		game.setImageDrawable(getResources().getDrawable(
				Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_game_disable,
				"drawable", "bsmo_tb_btn_game_disable")));
		ImageButton chat = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbChat,
				"id", "btnTbChat"));
		chat.setImageDrawable(getResources().getDrawable(
				Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_chat_disable,
				"drawable", "bsmo_tb_btn_chat_disable")));
	}

	/**
	 * isSupportedBilling is a three-state Boolean. true sends bsmobilling "1" and false sends "0".
	 * null leaves the header out entirely and only writes a log entry.
	 */
	private HashMap<String, String> createBillingHttpHeader() {
		HashMap<String, String> httpHeader = new HashMap<String, String>();
		Boolean isBilling = Dranobex.getSharedInstance().isSupportedBilling();
		String bsmoBilling = null;
		if (isBilling != null) {
			bsmoBilling = isBilling ? "1" : "0";
			httpHeader.put("bsmobilling", bsmoBilling);
			BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing=%s", bsmoBilling));
		} else {
			BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing= 1/0"));
		}
		return httpHeader;

	}

	/**
	 * Headers for service dashboard pages. accesstoken is added only when a token exists;
	 * bsmodashboard, consumerkey, sdkversion and enablesnslogin are always set.
	 */
	private HashMap<String, String> createDashBoardHttpHeader() {
		HashMap<String, String> httpHeader = new HashMap<String, String>();
		// アクセストークンがある場合のみ送る
		String accessToken = Dranobex.getSharedInstance().getAccessToken();
		if (accessToken != null) {
			httpHeader.put("accesstoken", accessToken);
		}

		// アクセストークンとか関係なく必ず入れる
		httpHeader.put("bsmodashboard", "1");
		httpHeader.put("consumerkey", Dranobex.getSharedInstance().getConsumerKey());

		String modelName = Build.MODEL;
		if (modelName != null) {
			// The device header is the model and API level joined by ", ". For example, model "X1"
			// on API 33 gives "X1, 33".
			httpHeader.put("bsmodeviceinfo", modelName + ", " + Build.VERSION.SDK_INT);
		}

		httpHeader.put("sdkversion", BsmoHelpers.getSdkVersion());
		httpHeader.put("enablesnslogin", "1");
		return httpHeader;
	}

	/**
	 * Every branch returns true, so the WebView never loads a URL by itself. The order of the
	 * checks matters: schemes are tested first, then dashboard pages on the service site, then any
	 * other service page, and finally everything else goes to another app.
	 */
	private boolean overrideUrlLoading(WebView webView, String url) {
		BsmoLogUtil.d("DranobexSDK", "webview load = " + url);

		// Starts empty. Only the branches that need headers fill it, and the others pass the empty
		// map or call loadUrl without it.
		HashMap<String, String> httpHeader = new HashMap<String, String>();

		// urlの種類別で判別

		// メールに飛ばす
		if (url.startsWith("mailto:")) {
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			return true;
			// 電話する
		} else if (url.startsWith("tel:")) {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			return true;
			// マーケットに飛ぶ
		} else if (url.startsWith("market://")) {
			Uri uri = Uri.parse(url);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(marketIntent);
			return true;
			// file:// で始まるURLはサーバ上のページに振り分ける
		} else if (url.startsWith("file://")) {
			// m/dashboardに飛ばす場合はヘッダでアクセストークンを渡す
			if (url.startsWith("file:///m/dashboard/")) {
				httpHeader.putAll(createBillingHttpHeader());
				httpHeader.putAll(createDashBoardHttpHeader());
				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.service-portal.example");
				sb.append(url.replaceFirst("file://", ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(sb.toString(), httpHeader);
			} else if (url.startsWith("file:///m/")) {
				StringBuffer sb = new StringBuffer();
				sb.append("http://");
				sb.append("www.service-portal.example");
				sb.append(url.replaceFirst("file://", ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(sb.toString(), httpHeader);

			} else {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				// File URLs outside /m/ are loaded unchanged.
				webView.loadUrl(url, httpHeader);

			}
			return true;
			// アプリ側の処理に切り替え
		} else if (url.startsWith("app://")) {
			if (url.startsWith("app://image")) {
				showImageUploadDialog(url);
			} else {
				shouldOverrideUrlLoadingApp(webView, url);
			}
			return true;
		} else if (url.startsWith(getString(Dranobex.getSharedInstance().getResourceId(
				R.string.bsmo_callback_scheme, "string", "bsmo_callback_scheme")) + "://")) {
			// The callback scheme comes from a string resource and has "://" appended, e.g.
			// "<scheme>://callback".
			String dranobexUri = getString(Dranobex.getSharedInstance().getResourceId(
					R.string.bsmo_callback_scheme, "string", "bsmo_callback_scheme")) + "://";
			if (url.startsWith(dranobexUri + "callback")) {
				// OAuthのコールバックを処理する
				// The callback comes from a page in this WebView, so the SDK hands it the state.
				Dranobex.getSharedInstance().oauthCallback(Dranobex.getSharedInstance().withOAuthState(url), this);
			} else if (url.startsWith(dranobexUri + "?done=")) {
				// 完了後のページをヘッダ付きで読み込む
				httpHeader.putAll(createBillingHttpHeader());
				httpHeader.putAll(createDashBoardHttpHeader());
				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.service-portal.example");
				// 正規表現として解釈されないようにクォートする
				sb.append(url.replaceFirst(Pattern.quote(dranobexUri + "?done="), ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				// Text that does not begin with "/" can lengthen the parsed host name. The page is
				// loaded only when the host still equals the service host; otherwise nothing is
				// loaded.
				if ("www.service-portal.example".equals(Uri.parse(sb.toString()).getHost())) {
					if (mClient.progressbar != null) {
						mClient.progressbar.setVisibility(View.VISIBLE);
					}
					webView.loadUrl(sb.toString(), httpHeader);
				}
			} else {
				// Any other callback-scheme URL closes the screen in SDK mode and is ignored in
				// the other mode.
				if (Dranobex.getSharedInstance().isSDK()) {
					finish();
				}
			}
			return true;
		} else if (url.startsWith("jp.co.dranobex.")) {
			Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			BsmoLogUtil.d("DranobexSDK debug", "Try to open this App scheme. scheme=" + url);
			try {
				startActivity(appIntent);
			} catch (ActivityNotFoundException e) {
				BsmoLogUtil.d("DranobexSDK debug", "Failed to open this scheme. detail=" + e.getMessage());
				BsmoHelpers.alert(
						getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_title_open_app,
								"string", "bsmo_error_title_open_app")), getString(Dranobex.getSharedInstance()
										.getResourceId(R.string.bsmo_error_msg_open_app, "string", "bsmo_error_msg_open_app")));
			}
			return true;
		} else if (url.indexOf("/m/dashboard/") >= 0 && BsmoHelpers.isDranobexSite(url)) {
			// The invalid-token page itself is never loaded. If the caller set
			// "isFinishChatActivity", the screen returns result 1111 and closes. Otherwise it
			// alerts, logs out, disables the toolbar and opens the login action.
			if (url.indexOf("/m/dashboard/invalid.htm") >= 0) {
				if (getIntent().getBooleanExtra("isFinishChatActivity", false)) {
					setResult(1111);

					finish();

					return true;

				}

				BsmoHelpers.alert(null,
						getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_invalid_accesstoken,
								"string", "bsmo_error_invalid_accesstoken")));
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), "login", false);
			} else {
				// All other dashboard pages on the service site are loaded with both header sets.
				httpHeader.putAll(createBillingHttpHeader());
				httpHeader.putAll(createDashBoardHttpHeader());

				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, httpHeader);
			}

			return true;
		} else if (BsmoHelpers.isDranobexSite(url)) {
			// ログアウト時はログイン状態を破棄する
			if (url.indexOf("/m/login/logout.htm") >= 0 && Dranobex.getSharedInstance().isAuthorized()) {
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
				// ログイン画面へ飛ばす
			} else if ((url.endsWith("/m/login/") || url.endsWith("/m/login/index.htm"))) {
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), "login", false);
				// 退会完了はlogoutする
			} else if (url.endsWith("/m/withdrawal/complete.htm")) {
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
			} else if (url.endsWith("/m/myprofile/complete.htm")) {
				// The profile refresh runs asynchronously while the completion page loads.
				updateProfile();
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
			} else if (url.indexOf("/m/chat2/") >= 0 || url.indexOf("/m/chat2/go.htm") >= 0
					|| url.indexOf("/m/chat2/index.htm") >= 0) {
				// Any URL containing /m/chat2/ lands here. SDK mode opens the native chat or shows
				// an error, and the other mode loads the page.
				if (Dranobex.getSharedInstance().isSDK()) {
					// SDKの場合
					if (BsmoLobiManager.getSharedInstance().isEnableLobi()) {
						BsmoLogUtil.d("DranobexSDK", "launch Lobi chat");
						BsmoLobiManager.getSharedInstance().presentLobiChat(this);
					} else {
						// Lobiが使えない場合はエラーを表示する
						BsmoHelpers.alert(
								getString(Dranobex.getSharedInstance().getResourceId(
										R.string.bsmo_error_title_open_app, "string", "bsmo_error_title_open_app")),
								getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error, "string",
										"bsmo_error")));
					}
				} else {
					// PFの場合
					if (mClient.progressbar != null) {
						mClient.progressbar.setVisibility(View.VISIBLE);
					}
					webView.loadUrl(url);
				}
			} else if (url.indexOf("/m/login/index2.htm") >= 0) {
				// The second login page gets both header sets, but the progress bar is not shown
				// for it.
				httpHeader.putAll(createBillingHttpHeader());
				httpHeader.putAll(createDashBoardHttpHeader());
				webView.loadUrl(url, httpHeader);
				// newwindow パラメータ付きのURLは外部ブラウザで開く
			} else if (BsmoHelpers.parseUrlParams(url).containsKey("newwindow")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				// The "alert_access_token" alert is reached only when a progress bar exists, and
				// it appears on every such load while the extra is set.
				if (mClient.progressbar != null) {
					// アクセストークンが無効の場合
					if (getIntent().getBooleanExtra("alert_access_token", false)) {
						BsmoHelpers.alert(
								null,
								getString(Dranobex
										.getSharedInstance()
										.getResourceId(
												R.string.bsmo_error_invalid_accesstoken,
												"string",
												"bsmo_error_invalid_accesstoken")));

					}
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);

			}
			return true;
		} else {
			// その他のURLは外部アプリで開く
			try {
				// Remaining URLs go to whichever app handles them. If none does, an alert is
				// shown.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				BsmoHelpers.alert(
						getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_title_open_app,
								"string", "bsmo_error_title_open_app")), getString(Dranobex.getSharedInstance()
										.getResourceId(R.string.bsmo_error_msg_open_app, "string", "bsmo_error_msg_open_app")));
			}
			return true;
		}
	}

	/**
	 * With "isDisableButton" set, back closes the screen. Otherwise it steps back in the WebView
	 * history, which does nothing when the history is empty.
	 */
	public void onClickBack(View view) {
		if (getIntent().getBooleanExtra("isDisableButton", false)) {
			finish();
		} else {
			WebView webView = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
			webView.goBack();
		}

	}

	public void onClickReload(View view) {

		WebView webView = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
		// Passing false clears only the in-memory cache and keeps cached disk files.
		webView.clearCache(false);

		webView.reload();
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}

	}

	public void onClickMyPage(View view) {
		if (mIsButtonDisable) {
			return;
		}

		// Routing through go re-runs updateButtons and then the URL router.
		mUrl = BsmoDashboard.action2Url(ACTION_MYPAGE);
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}
		go(mUrl);
	}

	public void onClickGame(View view) {
		if (mIsButtonDisable) {
			return;
		}

		mUrl = BsmoDashboard.action2Url(ACTION_GAME);
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}
		go(mUrl);
	}

	/**
	 * Both the toolbar flag and chat availability must allow chat. SDK mode opens the native chat.
	 * The other mode routes the dashboard chat URL through the router, which adds the dashboard
	 * headers.
	 */
	public void onClickChat(View view) {
		if (mIsButtonDisable) {
			return;
		}

		if (!BsmoLobiManager.getSharedInstance().isEnableLobi()) {
			return;
		}

		if (Dranobex.getSharedInstance().isSDK()) {
			BsmoLobiManager.getSharedInstance().presentLobiChat(BsmoHelpers.getSharedContext());
		} else {
			WebView webView = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
			overrideUrlLoading(webView, "https://www.service-portal.example/m/dashboard/?to=chat2");
		}
	}

	public class DefaultWebViewClient extends WebViewClient {
		public ProgressBar progressbar;

		@Override
		public void onPageFinished(WebView view, String url) {
			if (this.progressbar != null) {
				this.progressbar.setVisibility(View.GONE);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BsmoWebActivity.this.overrideUrlLoading(view, url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			BsmoLogUtil.d("DranobexSDK webview error", String.format("%d %s %s", errorCode, description, failingUrl));

			BsmoHelpers.alert(
					null,
					getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_open_page, "string",
							"bsmo_error_open_page")));
			if (this.progressbar != null) {
				this.progressbar.setVisibility(View.GONE);
			}
		}

		/**
		 * The request is neither continued nor cancelled here.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// 認証要求には応答しない
		}
	}

	/**
	 * Stores the URL first, because updateButtons and the router both run afterwards and the
	 * router reads mUrl.
	 */
	public void go(String url) {
		this.mUrl = url;
		WebView webView = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));

		updateButtons();

		overrideUrlLoading(webView, mUrl);

	}

	public void onClickResume(View view) {
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		BsmoLogUtil.d("DranobexSDK Event", "onActivityResult");
		BsmoLogUtil.d("DranobexSDK DEBUG", "requestCode=" + requestCode + "," + "resultCode=" + resultCode);

		Uri imgPath;

		switch (requestCode) {
			// ギャラリーから選択
			case 11 :
				if (resultCode == RESULT_OK) {
					if (mClient.progressbar != null) {
						mClient.progressbar.setVisibility(View.VISIBLE);
					}
					imgPath = data.getData();
					if (imgPath == null) {
						BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
						BsmoHelpers.alert(
								null,
								getString(Dranobex.getSharedInstance().getResourceId(
										R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

						break;
					}
					uploadImg(imgPath);
				}
				break;
			// カメラ撮影
			case 22 :
				if (resultCode == RESULT_OK) {
					if (mClient.progressbar != null) {
						mClient.progressbar.setVisibility(View.VISIBLE);
					}
					// Falls back to the stored "camera_uri" when the field is null, for example
					// after the activity was recreated while the camera was open.
					if (mImageUri == null) {
						SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
						String imageUriString = pref.getString("camera_uri", null);

						if (imageUriString == null) {
							BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
							BsmoHelpers.alert(
									null,
									getString(Dranobex.getSharedInstance().getResourceId(
											R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

							break;
						} else {
							mImageUri = Uri.parse(imageUriString);
						}
					}
					BsmoLogUtil.d("DranobexSDK selected image", mImageUri.getPath());
					uploadImg(mImageUri);
				}
				break;
		}
	}

	protected void shouldOverrideUrlLoadingApp(WebView webView, String url) {

	}

	/**
	 * The item order defines which: 0 is the camera, 1 the gallery and 2 cancel. Both launch paths
	 * save the page's parameters first, because uploadImg reads them back after the result
	 * arrives.
	 */
	protected void showImageUploadDialog(final String aRequestUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(Dranobex.getSharedInstance().getResourceId(
				R.string.bsmo_confirm_title_image_upload, "string", "bsmo_confirm_title_image_upload")));
		// リストアイテムクリック時の処理
		builder.setItems(
				new CharSequence[]{
						getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_btn_take_picture,
								"string", "bsmo_confirm_btn_take_picture")),
						getString(Dranobex.getSharedInstance().getResourceId(
								R.string.bsmo_confirm_btn_select_gallery, "string", "bsmo_confirm_btn_select_gallery")),
						getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_btn_cancel,
								"string", "bsmo_confirm_btn_cancel"))}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						SharedPreferences.Editor editor;
						System.gc();

						switch (which) {
						// カメラ撮影
							case 0 :
								// The camera path needs mounted storage; without it, a toast is
								// shown and nothing is launched.
								if (!BsmoHelpers.isMountedSD()) {
									BsmoHelpers.toast(Dranobex.getSharedInstance().getResourceId(
											R.string.bsmo_error_not_mounted_sd, "string", "bsmo_error_not_mounted_sd"));
									break;
								}
								saveURLParams(aRequestUrl);

								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, "tmp.jpg");
								values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

								// A new MediaStore row gives the camera an output location. Its
								// Uri is also saved with commit, which writes synchronously,
								// before the camera starts.
								mImageUri = getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

								intent = new Intent();
								intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

								editor = BsmoHelpers.getSharedPreferencesPrivate().edit();
								editor.putString("camera_uri", mImageUri.toString());
								editor.commit();

								startActivityForResult(intent, 22);
								break;
							// フォトライブラリ
							case 1 :
								saveURLParams(aRequestUrl);

								intent = new Intent(Intent.ACTION_PICK);

								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);

								startActivityForResult(intent, 11);
								break;
							case 2 :
								dialog.cancel();
								break;
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void saveURLParams(String url) {
		String label = "app://image";

		String params = url.substring(label.length());

		SharedPreferences.Editor editor = BsmoHelpers.getSharedPreferencesPrivate().edit();
		editor.putString("bsmo_img_upload_params", params);
		editor.commit();
	}

	/**
	 * Fails early when the image Uri is empty or no "userId" is stored. userId is only checked and
	 * is not sent. On each failure path an alert is shown and the progress bar is hidden.
	 */
	protected void uploadImg(Uri aImgUri) {

		// ユーザデータ取得 このユーザーデータがnullなのがありえる
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		String userId = pref.getString("userId", null);
		// アップロード用画像指定
		if (aImgUri == null || aImgUri.toString().length() == 0 || userId == null) {
			BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. Required parameter was gone!");
			BsmoHelpers.alert(
					null,
					getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string",
							"bsmo_error_img_upload")));

			if (mClient.progressbar != null) {
				mClient.progressbar.setVisibility(View.INVISIBLE);
			}
			return;
		}

		String[] selectColumns = {MediaStore.MediaColumns.DATA};
		// Queries the DATA column to turn the content Uri into a file path. managedQuery leaves
		// the cursor's lifetime to the activity.
		Cursor imgCursor = managedQuery(aImgUri, selectColumns, null, null, null);

		if (imgCursor == null) {
			BsmoLogUtil.d("DranobexSDK DEBUG", "Image cursor is null...");
			BsmoHelpers.alert(
					null,
					getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string",
							"bsmo_error_img_upload")));

			if (mClient.progressbar != null) {
				mClient.progressbar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		int columnIndex = imgCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		imgCursor.moveToFirst();

		String imgPath = imgCursor.getString(columnIndex);
		BsmoLogUtil.d("DranobexSDK TL uploadImg", "imgPath=" + imgPath);
		// Small images come back with their original path, and large ones with a resized copy in
		// the cache.
		String resizeImgPath = makeBitmap(imgPath);
		if (resizeImgPath == null) {
			BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. makeBitmap() was failed.");
			BsmoHelpers.alert(
					null,
					getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string",
							"bsmo_error_img_upload")));

			if (mClient.progressbar != null) {
				mClient.progressbar.setVisibility(View.INVISIBLE);
			}
			return;
		}

		// The page's params saved by saveURLParams go with the image.
		HashMap<String, String> params = BsmoHelpers.parseUrlParams("app://image"
				+ pref.getString("bsmo_img_upload_params", ""));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new FileInputStream(resizeImgPath);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			params.put("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (IOException e) {
			BsmoLogUtil.e("BsmoWebActivity::uploadImg", e.toString());
			onImgUploaded(false);
			return;
		}
		// Any onResponse counts as success whatever its status code, and the page then reloads.
		// onError shows an alert.
		new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/image/upload/", params, null,
				new BsmoOnRequestResultListener<HashMap<String, String>>() {
					@Override
					public void onResponse(int statusCode, HashMap<String, String> result) {
						onImgUploaded(true);
					}

					@Override
					public void onError(int errorCode, int statusCode) {
						onImgUploaded(false);
					}
				});
	}

	/** Called on the request's thread; the screen is updated on its own. */
	private void onImgUploaded(final boolean success) {
		// runOnUiThread runs at once when already on the UI thread, as on the IOException path,
		// and posts otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.INVISIBLE);
				}
				if (success) {
					((WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"))).reload();
				} else {
					BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(
							R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));
				}
			}
		});
	}

	/**
	 * Returns the path of an image whose sides fit within 800 pixels, or null if writing fails.
	 * Images already within the limit are returned unchanged and are not rotated.
	 */
	private String makeBitmap(String imgPath) {
		// システムリソース解放のため最初に呼ぶ
		System.gc();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels, so the
		// size check is cheap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);

		int outSize = 800;

		if (opts.outHeight > outSize || opts.outWidth > outSize) {

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// Decodes at half size, then rotates and scales so the longer side is 800. For
			// example, 3000x2000 samples to 1500x1000, then scales to 800x533. A 1000x700 image
			// samples to 500x350, then scales up to 800x560.
			newOpts.inSampleSize = 2;
			opts.inPurgeable = true;
			newOpts.inPurgeable = true;

			Bitmap bm = BitmapFactory.decodeFile(imgPath, newOpts);
			BsmoLogUtil.d("DranobexSDK", "img width=" + bm.getWidth() + " height=" + bm.getHeight());

			// The rotation is applied before the portrait-or-landscape check, so a 90-degree turn
			// swaps which side becomes 800.
			int degree = BsmoHelpers.getRotateDegree(imgPath);

			Matrix mv = new Matrix();
			mv.postRotate(degree);

			bm = Bitmap.createBitmap(bm, 0, 0, newOpts.outWidth, newOpts.outHeight, mv, true);
			// 800*800に収まるようにリサイズする

			if (bm.getHeight() > bm.getWidth()) {
				// 縦長
				bm = Bitmap.createScaledBitmap(bm, outSize * bm.getWidth() / bm.getHeight(), outSize, true);
			} else {
				// 横長
				bm = Bitmap.createScaledBitmap(bm, outSize, outSize * bm.getHeight() / bm.getWidth(), true);
			}

			String path = BsmoHelpers.getResizeImgCacheFilePath();

			File destPath = new File(path);
			if (!destPath.exists()) {
				destPath.mkdirs();
			}

			try {
				// Every resize writes the same "tmp.jpg" in the cache directory at JPEG quality
				// 100, replacing the previous file.
				String filepath = path + "tmp.jpg";
				FileOutputStream fos = new FileOutputStream(new File(filepath));
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				return filepath;
			} catch (Exception e) {
				BsmoLogUtil.e("BsmoWebActivity::makeBitmap", e.toString());
				return null;
			}
		}

		return imgPath;
	}

	public void setAction(String action) {
		this.mAction = action;
	}

	/**
	 * Only sets mUrl and does not load it. Called before onCreate, the value is kept, because
	 * onCreate reads the "url" extra only when mUrl is null.
	 */
	public void goAction(String action) {
		setAction(action);
		this.mUrl = BsmoDashboard.action2Url(action);
	}

	/**
	 * バックキー押下時の処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			WebView webView = (WebView) this.findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview,
					"id", "webview"));
			// Back steps through the WebView history when possible; onClickBack may still close
			// the screen if "isDisableButton" is set. With no history the screen closes. Returning
			// true consumes the key either way.
			if (webView.canGoBack()) {
				onClickBack(null);
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 復帰時処理
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		System.gc();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Does nothing without a stored "access_token". Otherwise it fetches the current user, with
	 * the consumer key taken from resources via the current activity. Only a 200 response replaces
	 * the current user; any other response is only logged.
	 */
	private void updateProfile() {
		SharedPreferences settings = BsmoHelpers.getSharedPreferencesPrivate();
		// トークンを取得する
		String token = settings.getString("access_token", null);
		if (token != null) {
			HashMap<String, String> postParam = new HashMap<String, String>();
			postParam.put("accessToken", token);
			postParam.put(
					"consumerKey",
					BsmoHelpers.getCurrentActivity().getString(
							Dranobex.getSharedInstance().getResourceId(R.string.bsmo_consumer_key, "string",
									"bsmo_consumer_key")));
			BsmoRequestDownloader rd = new BsmoRequestDownloader();
			rd.startRequestResponseItem("rest/wapi/person/@me/@self/", postParam, "entry",
					new BsmoOnRequestResultListener<HashMap<String, String>>() {

						@Override
						public void onError(int errorCode, int statusCode) {
							BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);

						}

						@Override
						public void onResponse(int statusCode, HashMap<String, String> item) {

							if (statusCode == 200) {
								// 現在のユーザ情報を更新する
								Dranobex.getSharedInstance().setCurrentUser(new BsmoUser(item));
							}
							else {
								BsmoLogUtil.d("DranobexSDK", "statusCode=" + statusCode);
							}
						}

					});

		}
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
