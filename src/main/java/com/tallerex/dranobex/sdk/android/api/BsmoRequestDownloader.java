/*
 * Starts HTTP requests through BsmoRequestDownloaderImpl in two ways. Each public
 * startRequestResponse method creates a new impl, sets the single listener field that matches the
 * expected result type (plus responsekey or saveFile where given), and hands it to
 * startRequestImpl. startRequestImpl turns relative paths into absolute API URLs and posts. A
 * separate queue path keeps request maps in restList: startDownload takes the head,
 * startDownloadWithUrl sets up a tracked impl from the reflective notify fields, and
 * onFinishDownload removes the head and starts the next entry.
 */
package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoRequestDownloaderImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BsmoRequestDownloader {
	/**
	 * Impls started through the queue path; an entry is pruned once its isUsing() returns false.
	 */
	public ArrayList<BsmoRequestDownloaderImpl> downloaders = new ArrayList<BsmoRequestDownloaderImpl>();
    /**
     * Reflective callback target and methods, copied onto each queued impl. notifyErrorAction is
     * copied only when it is non-null.
     */
    public Object notifyTarget;
    public Method notifyAction;
    public Method notifyErrorAction;
    public String saveFile;
    boolean continueDownload;
    boolean isNotify;
    /**
     * Each map is read by the keys "contents", "contentsSize", "url" and "saveFile". Index 0 is
     * the entry currently being processed.
     */
    ArrayList<HashMap<String, Object>> restList = new ArrayList<HashMap<String, Object>>();
    protected String curSaveFile;
    /**
     * countFile and countFileComplete drive the progress text. countFileComplete counts finished
     * entries.
     */
    int countFile;
    int countFileComplete;

    public BsmoRequestDownloader() {
    	BsmoLogUtil.d("DranobexSDK", "MultiFileDownloader.constract");
    }

    /**
     * Adding 1 shows the current file as one-based. For example, with 1 of 4 done and a
     * 3,145,728-byte file, this returns "3.000Mbytes downloading...(2/4)". Without curSaveFile
     * only the count part is returned.
     */
    private String downloadingInformation() {
        if (curSaveFile != null) {
            File f = new File(curSaveFile);
            long fsize = f.length();
            String reason = String.format("%.03fMbytes", (double)fsize / (1024*1024));
            String percentStr = String.format(" downloading...(%d/%d)", countFileComplete + 1, countFile);
            return  reason + percentStr;
        }
        else {
            return String.format("downloading...(%d/%d)", countFileComplete + 1, countFile);
        }
    }

    /**
     * restList must not be empty, because startDownload calls get(0), which throws
     * IndexOutOfBoundsException on an empty list.
     */
    private void startProcess() {
    	countFile = restList.size();
        countFileComplete = 0;

        startDownload();
    }

    private void startDownload() {
    	HashMap<String, Object> elemData = restList.get(0);
        Object headerData = elemData.get("contents");
        // contentsSize must be stored as a Long or null; any other type makes this cast throw
        // ClassCastException.
        Long contentsSize = (Long) elemData.get("contentsSize");
        String restHandler = (String) elemData.get("url");
        saveFile = (String) elemData.get("saveFile");

        // Queued downloads notify, unlike direct requests, where startRequestImpl sets isNotify to
        // false.
        isNotify = true;

        startDownloadWithUrl(restHandler, headerData, contentsSize);
    }

    private void addItem(HashMap<String, Object> data) {
    	restList.add(data);
        countFile = restList.size();
    }

    private void startDownloadWithUrl(String url, Object contents, Long contentsSize) {
        BsmoRequestDownloaderImpl fileDownloader = new BsmoRequestDownloaderImpl();

        // Pruning before adding keeps finished impls from piling up in downloaders.
        removeUnUsedDownloader(); //idleなものを掃除
        downloaders.add(fileDownloader);
        fileDownloader.saveFile = saveFile;
        fileDownloader.isNotify = isNotify;
        fileDownloader.continueDownload = continueDownload;
        fileDownloader.callbackTarget = notifyTarget;
        fileDownloader.callbackAction = notifyAction;
        if (notifyErrorAction != null) {
        	fileDownloader.callbackErrorAction = notifyErrorAction;
        }
        // The path moves to curSaveFile for the progress text and is cleared so the next queue
        // entry does not inherit it.
        curSaveFile = saveFile;
        saveFile = null;

        fileDownloader.startDownloadWithUrl(url, contents);
    }

    private boolean isUsing() {
        removeUnUsedDownloader(); //idleなものを掃除
        return downloaders.size() > 0;
    }

    /**
     * Targets are collected first and removed afterwards, because removing from downloaders inside
     * the for-each loop would throw ConcurrentModificationException.
     */
    private void removeUnUsedDownloader() {
    	ArrayList<BsmoRequestDownloaderImpl> removeTargets = new ArrayList<BsmoRequestDownloaderImpl>();
    	for (BsmoRequestDownloaderImpl dw : downloaders) {
            if (!dw.isUsing()) {
            	removeTargets.add(dw);
            }
        }
    	for (BsmoRequestDownloaderImpl removeDw : removeTargets) {
    		downloaders.remove(removeDw);
    	}
    }

    private void onFinishDownload(String url, Object contents) {
        // The size guard keeps remove(0) from throwing on an empty queue. The next entry starts
        // only if one remains.
        if (restList.size() > 0) {
            restList.remove(0);
        }
        countFileComplete++;

        if (restList.size() > 0) {
            startDownload();
        }
    }

    /**
     * key is stored as the impl's responsekey. Callers in this package pass "entry" or null.
     */
    public void startRequestResponseItem(
    		String url,
    		HashMap<String, String> entryMap,
    		String key,
    		BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerItem = callbackListenerItem;
    	requestImpl.responsekey = key;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerItem);
    }

    public void startRequestResponseList(
    		String url,
    		HashMap<String, String> entryMap,
    		String key,
    		BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerList = callbackListenerList;
    	requestImpl.responsekey = key;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerList);
    }

    public void startRequestResponseBoolean(
    		String url,
    		HashMap<String, String> entryMap,
    		String key,
    		BsmoOnRequestResultListener<Boolean> callbackListenerBoolean
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerBoolean = callbackListenerBoolean;
    	requestImpl.responsekey = key;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerBoolean);
    }

    /**
     * No responsekey is set here, unlike the keyed variants.
     */
    public void startRequestResponseBodyJson(
    		String url,
    		HashMap<String, String> entryMap,
    		BsmoOnRequestResultListener<JSONObject> callbackListenerJson
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerJson = callbackListenerJson;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerJson);
    }

    public void startRequestResponseMapAndEntrylist(
    		String url,
    		HashMap<String, String> entryMap,
    		String key,
    		BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerMapAndEntrylist = callbackListenerMapAndEntrylist;
    	requestImpl.responsekey = key;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerMapAndEntrylist);
    }

    /**
     * Same as startRequestResponseBodyJson except isNotificationFlg is set to false on the impl.
     */
    public void startRequestResponseBodyJsonNoNotification(
    		String url,
    		HashMap<String, String> entryMap,
    		BsmoOnRequestResultListener<JSONObject> callbackListenerJson
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerJson = callbackListenerJson;
    	requestImpl.isNotificationFlg = false;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerJson);
    }

    public void startRequestResponseFile(
    		String url,
    		HashMap<String, String> entryMap,
    		String saveFile,
    		BsmoOnRequestResultListener<String> callbackListenerFile
    ) {
    	BsmoRequestDownloaderImpl requestImpl = new BsmoRequestDownloaderImpl();
    	requestImpl.callbackListenerFile = callbackListenerFile;
    	// The path is set both on this object and on the impl that performs the request.
    	this.saveFile = saveFile;
    	requestImpl.saveFile = saveFile;

    	startRequestImpl(requestImpl, url, entryMap, callbackListenerFile);
    }

    private void startRequestImpl(
    		BsmoRequestDownloaderImpl requestImpl,
    		String url,
    		HashMap<String, String> entryMap,
    		BsmoOnRequestResultListener listener
    ) {
    	// Direct requests always start with isNotify false, whatever this object's own field
    	// holds.
    	requestImpl.isNotify = false;
    	// relative paths are resolved against the API server; the original path is passed along as well
    	String requestUrl = url;
    	if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
    		requestUrl = "https://api.example/" + url;
    	}
    	requestImpl.postAndDownloadWithUrl(requestUrl, url, entryMap);
    }
}
