/*
 * Runs one HTTP call on its own thread by handing the url and handler to WoHttpRequset, chosen by
 * a type string, and results come back through the handler. The constructor must match the type: a
 * JSON body for post and put, text and file maps for file.
 */
package com.privilin.breath.datatransport;

import android.os.Handler;

import java.util.Map;

import org.json.JSONObject;

public class SendThread extends Thread implements Runnable {
	private Handler handler;
	private String url;
	private String type;
	private Map<String, String> textMap;
	private Map<String, String> fileMap;
	private JSONObject jobject;

	public SendThread(Handler handler, String url,String type) {
		this.handler = handler;
		this.url = url;
		this.type = type;
	}

	public SendThread(Handler handler, String url,String type, JSONObject jobject) {
		this.handler = handler;
		this.url = url;
		this.type = type;
		this.jobject = jobject;
	}

	public SendThread(Handler handler, String url, String type,
			Map<String, String> textMap, Map<String, String> fileMap) {
		this.handler = handler;
		this.url = url;
		this.type = type;
		this.textMap = textMap;
		this.fileMap = fileMap;
	}

	public void run() {
		// Types are matched case-sensitively, and any other string makes run do nothing.
		if ("post".equals(type)) {
			new WoHttpRequset().postRequest(url, jobject, handler);
		} else if ("get".equals(type)) {
			new WoHttpRequset().getRequest(url, handler);
		} else if ("put".equals(type)) {
			new WoHttpRequset().putRequest(url, jobject, handler);
		} else if ("file".equals(type)) {
			new WoHttpRequset().uploadFile(url, handler, textMap, fileMap);
		}
	}

}
