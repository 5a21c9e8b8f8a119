/*
 * Runs one HTTP GET or form POST on a background thread and hands the result to whichever callback
 * is set. The result can be text parsed for a listener or passed to a reflected method, raw bytes,
 * or a file written to disk. Callers fill the public fields (saveFile, encode, continueDownload,
 * listeners or callbackTarget/callbackAction) before calling startDownloadWithUrl or
 * postAndDownloadWithUrl, which store the URL and contents and start a Thread on run. run calls
 * requestAndDownload, which builds the request, streams the body and dispatches to
 * responseCallbackString, responseCallbackBytes or responseCallbackFile. Statuses other than 200,
 * 201 and 206, and I/O failures, go to errorEvent. cancelDownload sets a flag that the worker
 * checks between reads, and countDownloading is shared by all instances.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.util.Base64;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseMapAndEntrylistObject;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.exception.BsmoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class BsmoRequestDownloaderImpl implements Runnable {
	/**
	 * Class-wide counter shared by all instances: startDownloadWithUrl increments it only when
	 * saveFile is null, and run's finally decrements it once per finished thread.
	 */
	static public int countDownloading = 0;

	public String saveFile;

	/**
	 * Milliseconds, applied as both the connect and the socket read timeout; shortTimeout selects
	 * the 15000 ms value instead.
	 */
	public static int CONNECTION_TIMEOUT_LONG = 30 * 1000;
	public static int CONNECTION_TIMEOUT_SHORT = 15 * 1000;
	/**
	 * Set only by postAndDownloadWithUrl; true selects an HttpPost carrying mPostParams instead of
	 * an HttpGet.
	 */
	boolean post;
	/**
	 * Charset used to decode text bodies; when null the body is kept as raw bytes and delivered
	 * through responseCallbackBytes.
	 */
	public String encode = "UTF-8";
	public boolean shortTimeout;

	/**
	 * Together with saveFile, sends a Range header starting at the file's current size and appends
	 * to the file if the server answers 206.
	 */
	public boolean continueDownload;
	public boolean isNotify;

	public String downloadingNotifyKey;
	/**
	 * Bytes read so far in this transfer after gzip decoding, not counting bytes already in the
	 * file on resume; updated after every buffer so another thread can poll progress.
	 */
	public long downloadedLength;

	/**
	 * True while run executes; reported by isUsing.
	 */
	boolean inThread;

	/**
	 * Invoked reflectively on callbackTarget with (result, contents); cancelDownload clears both.
	 */
	public Method callbackAction;
	public Object callbackTarget;
	/**
	 * Invoked with (message, contents) only when no listener is set.
	 */
	public Method callbackErrorAction;
	public BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem;
	public BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList;
	public BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist;
	public BsmoOnRequestResultListener<String> callbackListenerFile;
	public BsmoOnRequestResultListener<JSONObject> callbackListenerJson;
	public BsmoOnRequestResultListener<Boolean> callbackListenerBoolean;

	/**
	 * Passed with the body to BsmoResponseParser to pick the part of the response to parse.
	 */
	public String responsekey;

	public String basicAuthUser;
	public String basicAuthPasswd;
	boolean cancel;
	/**
	 * Caller's object handed back unchanged to reflected callbacks; for a POST it is the body
	 * string.
	 */
	Object mContents;
	String mUrl;
	protected ArrayList<NameValuePair> mPostParams;

	/**
	 * Stays -1 when execute throws, so listeners then receive -1 as the status.
	 */
	int mStatuscode;

	/**
	 * Milliseconds to pause after each buffer in file-saving mode; 0 skips the pause.
	 */
	int debugWait = 0;
	public boolean collectContentLegnth;
	/**
	 * Raw Content-Length header value of the last successful response; left unchanged when the
	 * header is absent.
	 */
	public String contentLength;
	/**
	 * Set on the first SSL handshake failure so requestAndDownload retries at most once; it is
	 * never reset, so later requests on the same instance get no retry.
	 */
	protected boolean isSSLHandshakeError = false;
	/**
	 * Gates only the authError and PFversionError notifications; downloadError is posted
	 * regardless.
	 */
	public boolean isNotificationFlg = true;

	/**
	 * post is not reset here, so the GET/POST choice is whatever the instance already holds.
	 */
	public void startDownloadWithUrl(String sUrl, Object contents) {

		if (saveFile == null) {
			// ファイル保存の場合はdownloading終了をカウントしない
			BsmoRequestDownloaderImpl.countDownloading++;
		}
		mUrl = sUrl;
		mContents = contents;
		cancel = false;
		new Thread(this).start();
	}

	/**
	 * Example: start 1000, length 500 gives "bytes=1000-1499"; length 0 or negative gives the
	 * open-ended "bytes=1000-", meaning up to the end of the resource.
	 */
	protected String createRangeContinue(long start, long length) {
		String range;
		if (length > 0) {
			range = String.format("bytes=%d-%d", start, start + length - 1);
		} else {
			range = String.format("bytes=%d-", start);
		}
		return range;
	}

	/**
	 * 別スレッドで実行されるrun()はtry内でrequestAndDownload(null)をstartするだけ。
	 * 本体は後続のサブメソッド
	 */
	public void run() {

		// Read by isUsing from other threads to see whether this instance is busy.
		inThread = true;

		try {
			requestAndDownload(null);
		} finally {
			// Runs even if requestAndDownload throws, so the counter and inThread are always
			// restored.
			BsmoRequestDownloaderImpl.countDownloading--;
			inThread = false;
		}

	}

	/**
	 * リクエストを送信してレスポンスを受信する。SSLハンドシェイクエラーの場合は一度だけ再試行する。
	 *
	 * @param stringToDiscr 再試行時にそのまま引き渡される
	 */
	protected boolean requestAndDownload(String stringToDiscr) {

		// Declared outside the outer try so its finally can abort the request on every exit,
		// including the early cancel returns.
		HttpUriRequest request = null;

		try {

			BsmoLogUtil.d("DranobexSDK", String.format("download thread start %s -> %s,%s", mUrl, saveFile,
					this.basicAuthUser));

			// Timeouts are rebuilt on each call, so changing shortTimeout affects the next request
			// only.
			int timeout = BsmoRequestDownloaderImpl.CONNECTION_TIMEOUT_LONG;
			if (shortTimeout) {
				timeout = BsmoRequestDownloaderImpl.CONNECTION_TIMEOUT_SHORT;
			}

			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);

			HttpClient httpClient = new DefaultHttpClient(httpParams);

			if (!post) {
				HttpGet httpGet = new HttpGet(mUrl);
				request = httpGet;
			} else {

				HttpPost httpPost = new HttpPost(mUrl);
				try {
					// If the encoding is rejected the error is only printed and the POST is sent
					// without a body.
					httpPost.setEntity(new UrlEncodedFormEntity(mPostParams, HTTP.UTF_8));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				request = httpPost;
			}
			// region 認証
			if (basicAuthUser != null) {
				// ベーシック認証ヘッダを設定
				request.setHeader("Authorization", getBasicAuthString());
			}
			if (continueDownload) {
				// 既存サイズを取得
				long contentLength = new File(saveFile).length();
				// A missing or empty file reports length 0, so no Range header is sent and the
				// whole resource is fetched.
				if (contentLength > 0) {
					request.setHeader("range", createRangeContinue(contentLength, -1));
				}
			}

			// 圧縮可能クライアントであることを伝える
			request.setHeader("Accept-Encoding", "gzip");

			// region +++レスポンスを受信
			HttpResponse response = null;
			HttpEntity entity = null;
			InputStream objectInputStream = null;
			InputStream responseStream = null;
			String resDatastr = "";
			// Reset so that a failure before a response arrives is reported with -1 rather than a
			// previous status.
			mStatuscode = -1;
			try {

				// Cancel is checked before and after the blocking execute; returning false skips
				// every callback, while the finally blocks still close the streams and shut the
				// client down.
				if (cancel) {
					return false;
				}
				response = httpClient.execute(request);
				mStatuscode = response.getStatusLine().getStatusCode();

				if (cancel) {
					return false;
				}
				BsmoLogUtil.d("DranobexSDK", String.format("HTTP STATUS  %d", mStatuscode));

				// 200, 201, 206で正常交信
				if (mStatuscode == HttpStatus.SC_OK || mStatuscode == HttpStatus.SC_CREATED || mStatuscode == HttpStatus.SC_PARTIAL_CONTENT) {

					BsmoLogUtil.d("DranobexSDK", "download OK");

					// Stored as a string without parsing; a response without the header leaves the
					// previous value.
					Header header = response.getFirstHeader("Content-Length");
					if (header != null) {
						contentLength = header.getValue();
					}

					entity = response.getEntity();
					responseStream = entity.getContent();

					// 圧縮されているかヘッダを参照
					boolean isGzip = false;
					header = response.getFirstHeader("Content-Encoding");
					// Only the exact value "gzip" turns on decompression; other encodings are read
					// as they arrive.
					if (header != null && "gzip".equals(header.getValue())) {
						isGzip = true;
					}
					if (saveFile == null) {

						if (encode != null) {
							// メモリに展開
							// 'encode'が初期設定されていたらテキストをメモリ上に展開
							objectInputStream = createInputStream(responseStream, isGzip);
							// テキストへ変換
							Reader reader = new InputStreamReader(objectInputStream, encode);
							// Reads 4096 chars at a time until read returns 0 or -1, checking
							// cancel after each read so a cancel takes effect within one buffer.
							char[] buffer = new char[4096];

							StringBuffer documentBuilder = new StringBuffer();

							for (;;) {
								int readSize = reader.read(buffer);
								if (cancel) {
									return false;
								}
								if (readSize > 0) {
									documentBuilder.append(buffer, 0, readSize);
								}

								BsmoLogUtil.d("DranobexSDK",
										String.format("size..%d", documentBuilder.length()));

								if (cancel) {
									return false;
								}
								if (readSize <= 0) {
									break;
								}
							}

							// The whole body is held in memory before any listener or callback
							// sees it.
							resDatastr = documentBuilder.toString();
							BsmoLogUtil.d("DranobexSDK", resDatastr);
							if (cancel) {
								return false;
							}
							responseCallbackString(resDatastr, mContents);

						} else {
							// conversionなしBytes処理
							objectInputStream = createInputStream(responseStream, isGzip);

							// Same loop as the text path but with bytes, also updating
							// downloadedLength for progress.
							byte[] buffer = new byte[1024];
							ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
							int totalRead = 0;

							for (;;) {
								int readSize = objectInputStream.read(buffer);
								if (cancel) {
									return false;
								}
								if (readSize > 0) {
									totalRead = totalRead + readSize;
									downloadedLength = totalRead;
									byteArrayBuffer.write(buffer, 0, readSize);
								}
								if (cancel) {
									return false;
								}
								if (readSize <= 0) {
									break;
								}
							}

							byte[] resData = byteArrayBuffer.toByteArray();
							byteArrayBuffer.close();
							if (cancel) {
								return false;
							}
							responseCallbackBytes(resData, mContents);

						}
					} else {
						// ファイル保存
						objectInputStream = createInputStream(responseStream, isGzip);

						byte[] buffer = new byte[1024];

						// In append mode the resumed bytes land after the existing ones. Without
						// continueDownload, or when the server sends the whole body (200, not 206),
						// the file is truncated.
						OutputStream os = new FileOutputStream(saveFile, continueDownload && mStatuscode == HttpStatus.SC_PARTIAL_CONTENT);
						// flush after each buffer keeps the file on disk in step with
						// downloadedLength.
						os = new BufferedOutputStream(os);
						int totalRead = 0;
						int readSize = 0;
						for (;;) {
							readSize = objectInputStream.read(buffer);
							if (cancel) {
								return false;
							}
							if (readSize > 0) {
								totalRead = totalRead + readSize;
								downloadedLength = totalRead;
								os.write(buffer, 0, readSize);
								os.flush();
							}

							if (cancel) {
								return false;
							}
							// The wait happens inside synchronized(this) because Object.wait
							// requires the monitor; cancel is checked again afterwards.
							if (debugWait > 0) {
								synchronized (this) {
									try {
										this.wait(debugWait); // debugWait msウエイト
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								if (cancel) {
									return false;
								}
							}

							if (readSize <= 0) {
								break;
							}

						}

						// The file is closed before the callback, so the listener sees the
						// complete content.
						os.close();
						if (cancel) {
							return false;
						}
						responseCallbackFile(saveFile, mContents);

					}

				} else {

					// Example: a 404 calls errorEvent(404, null), whose message is built from the
					// status code.
					errorEvent(mStatuscode, null);

					return false;
				} // 200判定判定ここまで

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Status 0 tells errorEvent to take its message from the exception.
				errorEvent(0, e);
				return false;

			} catch (IOException e) {
				// Detected only by the exception message containing "SSL handshake"; the recursive
				// call builds a new client and request from the same fields, and this call's
				// finally blocks then close and shut down the first ones.
				if(e.getMessage() != null && e.getMessage().indexOf("SSL handshake") > -1 && !this.isSSLHandshakeError) {
					this.isSSLHandshakeError = true;
					// The retry reports its own error, so this call reports nothing more.
					return this.requestAndDownload(stringToDiscr);
				}

				e.printStackTrace();
				errorEvent(0, e);
				return false;
			} finally {

				// Closed in order: the decoding wrapper, the raw stream, the entity, then the
				// connection manager; each failure is only printed so the later steps still run.
				if (objectInputStream != null) {
					try {
						objectInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A new client is created per call, so it is shut down on every exit.
				httpClient.getConnectionManager().shutdown();

			}

			BsmoLogUtil.d("DranobexSDK", " download thread end. "
					+ String.format("sts=%d length=%d", mStatuscode, resDatastr.length()));
			// Reached only on the success path, after a response callback was dispatched.
			return true;
		} finally {
			if (request != null) {
				// Aborting on every exit releases the connection even when a cancel return left
				// the body unread.
				request.abort();
			}
		}
	}

	/**
	 * GZIPInputStream reads the gzip header in its constructor, so a body labelled gzip that is
	 * not gzip throws IOException here, which requestAndDownload reports through errorEvent.
	 */
	private InputStream createInputStream(InputStream responseStream, boolean isGzip) throws IOException {

		responseStream = new BufferedInputStream(responseStream);
		if (isGzip) {

			responseStream = new GZIPInputStream(responseStream);

		}
		return responseStream;
	}

	/**
	 * Each field is read once; if either is null nothing is delivered and failures of the invoked
	 * method are only printed.
	 */
	private void responseCallbackBytes(final byte[] data, final Object contents) {
		// cancelDownload may clear both fields from another thread, so each is read once.
		Object target = callbackTarget;
		Method action = callbackAction;
		if (action != null && target != null) {
			try {
				action.invoke(target, data, contents);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	private void responseCallbackString(final String responseBody, final Object contents) {
		BsmoLogUtil.d("DranobexSDK", "downloader response dump " + responseBody);

		Object target = callbackTarget;
		Method action = callbackAction;
		// Without a reflected action, listeners are tried in the fixed order Item, List, Boolean,
		// Json, MapAndEntrylist and the first non-null one gets the parsed result; with none set
		// the body is only logged.
		if (action == null) {
			BsmoOnRequestResultListener<?> listener = null;

			try {
				if (callbackListenerItem != null) {

					listener = callbackListenerItem;
					HashMap<String, String> item = BsmoResponseParser.parseBodyItem(responseBody, responsekey);
					callbackListenerItem.onResponse(mStatuscode, item);

				} else if (callbackListenerList != null) {
					listener = callbackListenerList;
					BsmoResponseListObject list = BsmoResponseParser.parseBodyList(responseBody, responsekey);
					callbackListenerList.onResponse(mStatuscode, list);

				} else if (callbackListenerBoolean != null) {
					listener = callbackListenerBoolean;
					Boolean b = BsmoResponseParser.parseBodyBoolean(responseBody, responsekey);
					callbackListenerBoolean.onResponse(mStatuscode, b);

				} else if (callbackListenerJson != null) {
					listener = callbackListenerJson;
					JSONObject jsonobject = BsmoResponseParser.parseBodyJson(responseBody);
					callbackListenerJson.onResponse(mStatuscode, jsonobject);

				} else if (callbackListenerMapAndEntrylist != null) {
					listener = callbackListenerMapAndEntrylist;
					BsmoResponseMapAndEntrylistObject mapAndEntrylist = BsmoResponseParser.parseBodyMapAndEntrylist(
							responseBody, responsekey);
					callbackListenerMapAndEntrylist.onResponse(mStatuscode, mapAndEntrylist);

				}

			} catch (BsmoException e) {

				e.printStackTrace();
				// listener is assigned before parsing, so a parse failure is reported to the
				// same listener that would have received the result.
				listener.onError(e.errorCode, mStatuscode);
			}

		} else if (action != null && target != null) {
			// When an action is set the listeners are ignored, and a null target means nothing is
			// delivered.
			try {
				action.invoke(target, responseBody, contents);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}
	}

	private void responseCallbackFile(final String path, final Object contents) {
		Object target = callbackTarget;
		Method action = callbackAction;
		// Unlike the text path, the file listener takes precedence over a reflected action.
		if (callbackListenerFile != null) {
			callbackListenerFile.onResponse(mStatuscode, path);

		} else if (action != null && target != null) {
			try {
				action.invoke(target, path, contents);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	}

	protected void errorEvent(int statuscode, Exception exception) {

		// A cancelled request skips every callback and every notification below.
		if (cancel) {
			// キャンセルの場合はイベント呼び出ししない
			return;
		}

		String message = null;
		// A non-zero status builds the message from the code; status 0 relies on a non-null
		// exception for its text.
		if (statuscode != 0) {
			message = String.format("レスポンスコードエラー %d", statuscode);
		} else {
			message = exception.getLocalizedMessage();
		}

		Object target = callbackTarget;
		// Listeners receive error code -1 plus mStatuscode, checked in the order Boolean, Item,
		// List, File, Json, MapAndEntrylist; then the reflected error action; otherwise an alert
		// is shown over the current activity.
		if (callbackListenerBoolean != null) {

			callbackListenerBoolean.onError(-1, mStatuscode);

		} else if (callbackListenerItem != null) {
			callbackListenerItem.onError(-1, mStatuscode);
		} else if (callbackListenerList != null) {
			callbackListenerList.onError(-1, mStatuscode);
		} else if (callbackListenerFile != null) {
			callbackListenerFile.onError(-1, mStatuscode);
		} else if (callbackListenerJson != null) {
			callbackListenerJson.onError(-1, mStatuscode);
		} else if (callbackListenerMapAndEntrylist != null) {
			callbackListenerMapAndEntrylist.onError(-1, mStatuscode);
		} else if (callbackErrorAction != null && target != null) {
			try {
				if (mContents == null)
					BsmoLogUtil.d("DranobexSDK", "mContents==null");
				callbackErrorAction.invoke(target, message, mContents);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			BsmoHelpers
					.alert(
							null,
							BsmoHelpers
									.getCurrentActivity()
									.getString(
											Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_communication, "string", "bsmo_error_communication"),
											message));
		}

		// Posted for every error that is not cancelled, whichever callback handled it.
		BsmoNotificationCenter.getSharedInstance().postNotification("downloadError", message);
		if(isNotificationFlg) {
			// 401 posts authError; 412 posts PFversionError only when the shared Dranobex instance
			// reports isSDK as false.
			if (statuscode == HttpStatus.SC_UNAUTHORIZED) {
				// 401認証エラー
				BsmoNotificationCenter.getSharedInstance().postNotification("authError", message);
			} else if (statuscode == HttpStatus.SC_PRECONDITION_FAILED && !Dranobex.getSharedInstance().isSDK()) {
				// 412 PFバージョンエラー
				BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError", message);
			}
		}


	}

	// Basic認証ヘッダの値を作成
	protected String getBasicAuthString() {

		// Example: user "a" and password "b" give "a:b", whose UTF-8 bytes encode to "YTpi", so
		// the header is "BASIC YTpi"; NO_WRAP keeps the Base64 without line breaks.
		String str = String.format("%s:%s", this.basicAuthUser, this.basicAuthPasswd);
		try {
			byte[] strArray = str.getBytes("UTF-8");

			str = Base64.encodeToString(strArray, Base64.NO_WRAP);
			return ("BASIC " + str);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			return null;
		}

	}

	/**
	 * The flag only takes effect at the worker's next check, so a blocking read or execute still
	 * finishes first; listeners stay set, but cancel checks in the worker skip their dispatch.
	 */
	public void cancelDownload() {
		cancel = true;
		callbackTarget = null;
		callbackAction = null;
	}

	/**
	 * True from the start of run until its finally, not from the moment a start method is called.
	 */
	public boolean isUsing() {
		return inThread;
	}

	/**
	 * The body is not added to the form; it is stored as mContents and handed back to reflected
	 * callbacks.
	 */
	public void postAndDownloadWithUrl(String sUrl, String body, HashMap<String, String> params) {
		mPostParams = new ArrayList<NameValuePair>();

		boolean isAccessToken = false;

		if (params != null && params.size() > 0) {

			for (Map.Entry<String, String> entry : params.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();
				// Remembers whether the caller supplied accessToken so the shared token is not
				// added a second time.
				if(!isAccessToken && key.equals("accessToken")) {
					isAccessToken = true;
				}

				this.mPostParams.add(new BasicNameValuePair(key, value));
			}

		}

		// consumerKey and version are appended after the caller's params, so a caller value with
		// the same key is sent as an extra pair.
		this.mPostParams.add(new BasicNameValuePair("consumerKey", Dranobex.getSharedInstance().getConsumerKey()));
		// Only https URLs get the token automatically; a null shared token is sent as an empty
		// string.
		if (sUrl.startsWith("https://") && !isAccessToken) this.mPostParams.add(new BasicNameValuePair("accessToken",
				((Dranobex.getSharedInstance().getAccessToken() == null)? "" :
					Dranobex.getSharedInstance().getAccessToken())));
		this.mPostParams.add(new BasicNameValuePair("version", BsmoHelpers.getSdkVersion()));

		BsmoLogUtil.d("DranobexSDK", "WAPI request. "
				+ String.format("url=%s", sUrl));

		mUrl = sUrl;
		mContents = body;
		cancel = false;
		// post stays true on this instance, so a later startDownloadWithUrl also sends a POST.
		post = true;
		new Thread(this).start();
	}

}
