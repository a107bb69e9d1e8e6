/*
 * Sends HTTP requests with the Apache HttpClient and reports each outcome to the caller's Handler
 * as a Message instead of a return value. The JSON post, get and put methods and the
 * prebuilt-multipart method share one pattern. Each sets accept headers, builds a fresh
 * DefaultHttpClient with 30-second timeouts and executes synchronously. It then sends
 * Params.SUCCESS with the body on status 200, or Params.FAILURE with error text otherwise.
 * uploadFile builds its own multipart body from text fields and file paths and uses a client with
 * default timeouts.
 */
package com.privilin.breath.datatransport;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privilin.breath.Params;
import com.privilin.breath.utils.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WoHttpRequset {

	public WoHttpRequset() {
		super();
	}
	
	/************************************************
	 * description :
	 * 		post请求
	 *	@param url
	 *	@param jobject
	 *	@param handler
	 ************************************************
	 */
	public void postRequest(final String url, JSONObject jobject, final Handler handler){
		HttpPost request = new HttpPost(url); 
		request.addHeader("Content-Type", "application/json"); 
		request.addHeader("Accept", "application/json");
		request.addHeader("Accept-Charset", "UTF-8");
		// HttpConnectionParams takes milliseconds, so the connect and read timeouts are each 30
		// seconds; the client is built for each call and not reused.
		int timeOutConnection = 30000;
		int timeOutSocket = 30000;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeOutSocket);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			// With a null jobject the POST goes out with no body while still declaring JSON
			// content.
			if(jobject != null){
				StringEntity reqEntity = new StringEntity(jobject.toString(),"UTF-8");
				request.setEntity(reqEntity);
			}
			// execute blocks until a response arrives or a timeout ends it; any exception, such as
			// a timeout, an unknown host or a failed body read, goes to the catch and produces
			// FAILURE.
			HttpResponse response = client.execute(request);
			// Only exactly 200 counts as success; other 2xx codes such as 201 or 204 are reported
			// as FAILURE with the status line as text.
			if(response.getStatusLine().getStatusCode() == 200){
				// UTF-8 is used only when the response declares no charset of its own.
				String responseStr = EntityUtils.toString(response.getEntity(), "utf-8");
				Message msg = handler.obtainMessage();
				msg.what = Params.SUCCESS;
				msg.obj = responseStr;
				// sendToTarget delivers the message on the Handler's own thread, not on the thread
				// that made the request.
				msg.sendToTarget();
			}else{
				Message msg = handler.obtainMessage();
				msg.what = Params.FAILURE;
				// obj is the fixed prefix followed by the status line, e.g. HTTP/1.1 500 Internal
				// Server Error.
				msg.obj = "服务器响应异常:"+response.getStatusLine();
				msg.sendToTarget();
				Log.e("msg", "访问失败url:" + url + "传递参数："+String.valueOf(jobject)+",状态码："+response.getStatusLine().getStatusCode()+",状态信息："+response.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A new Message is obtained here because the one from the try block is out of scope;
			// the caller gets generic text, and the exception message goes only to the log.
			Message msg = handler.obtainMessage();
			msg.what = Params.FAILURE;
			msg.obj = "请求异常";
			msg.sendToTarget();
			Log.e("msg", "异常url:" + url + ",异常信息："+e.getMessage());
		}
	}
	
	/************************************************
	 * description :
	 * 		get请求
	 *	@param url
	 *	@param handler
	 ************************************************
	 */
	public void getRequest(final String url, final Handler handler) {
		// When Utils.isEmpty reports the url as empty the method returns without sending any
		// message, so the Handler gets no callback.
		if (Utils.isEmpty(url)) {
			return;
		}
		HttpGet request = new HttpGet(url);
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("Accept-Charset", "UTF-8");// 设置字符集
		int timeOutConnection = 30000;
		int timeOutSocket = 30000;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeOutSocket);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = client.execute(request);
			// One message is obtained before the status check and reused by both branches; if
			// execute throws, the catch obtains its own.
			Message msg = handler.obtainMessage();
			if (response.getStatusLine().getStatusCode() == 200) {							// 成功
				String responseStr = EntityUtils.toString(response.getEntity(),"utf-8");
				
				msg.what = Params.SUCCESS;
				msg.obj = responseStr;
				msg.sendToTarget();
			} else {
				msg.what = Params.FAILURE;
				msg.obj = "服务器响应异常:" + response.getStatusLine();
				msg.sendToTarget();
				Log.e("msg", "访问失败url:" + url + ",状态码："+ response.getStatusLine().getStatusCode()+",状态信息："+ response.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = Params.FAILURE;
			msg.obj = "请求异常";
			msg.sendToTarget();
			Log.e("msg", "异常url:" + url + ",异常信息：" + e.getMessage());
		}
	}
	
	public void multipartRequest(final String url, final Handler handler, MultipartEntity multipartEntity){
		HttpPost request = new HttpPost(url);
		// Taking Content-Type from the entity carries its multipart boundary, which the server
		// needs to split the parts.
		request.addHeader(multipartEntity.getContentType());
		request.addHeader("Accept", "application/json");
		request.addHeader("Accept-Charset", "UTF-8");
		
		int timeOutConnection = 30000;
		int timeOutSocket = 30000;
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeOutSocket);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			// The entity is attached inside the try, so a caller's entity that fails to stream
			// ends as FAILURE with this method's own error text.
			request.setEntity(multipartEntity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String responseStr = EntityUtils.toString(response.getEntity(),"utf-8");
				Message msg = handler.obtainMessage();
				msg.obj = responseStr;
				msg.what = Params.SUCCESS;
				msg.sendToTarget();
			} else {
				Message msg = handler.obtainMessage();
				msg.what = Params.FAILURE;
				msg.obj = "服务器响应异常:" + response.getStatusLine();
				msg.sendToTarget();
				Log.e("msg", "访问失败url:" + url + ",状态码："+ response.getStatusLine().getStatusCode()+",状态信息："+ response.getStatusLine().toString());
			}
		} catch (Exception e) {
			Message msg = handler.obtainMessage();
			msg.what = Params.FAILURE;
			msg.obj = "请求出现异常";
			msg.sendToTarget();
			Log.e("msg", "异常url:" + url + ",异常信息：" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * put请求
	 * @param url
	 * @param jobject 参数
	 * @param handler
	 */
	public void putRequest(final String url, JSONObject jobject, final Handler handler){
		// Follows the same flow as postRequest but uses PUT; a null jobject sends a PUT with no
		// body.
		HttpPut request = new HttpPut(url);
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("Accept-Charset", "UTF-8");// 设置字符集
		int timeOutConnection = 30000;
		int timeOutSocket = 30000;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeOutSocket);
		HttpClient client = new DefaultHttpClient(httpParams);
		
		try {
			if(jobject != null){
				StringEntity reqEntity = new StringEntity(jobject.toString(),"UTF-8");
				request.setEntity(reqEntity);
			}
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == 200){
				String responseStr = EntityUtils.toString(response.getEntity(), "utf-8");
				Message msg = handler.obtainMessage();
				msg.what = Params.SUCCESS;
				msg.obj = responseStr;
				msg.sendToTarget();
			}else{
				Message msg = handler.obtainMessage();
				msg.what = Params.FAILURE;
				msg.obj = "服务器响应异常:"+response.getStatusLine();
				msg.sendToTarget();
				Log.e("msg", "访问失败url:" + url + "传递参数："+String.valueOf(jobject)+",状态码："+response.getStatusLine().getStatusCode()+",状态信息："+response.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = Params.FAILURE;
			msg.obj = "请求异常";
			msg.sendToTarget();
			Log.e("msg", "异常url:" + url + ",异常信息："+e.getMessage());
		}
	}
	
	public void uploadFile(String url, Handler handler, Map<String, String> text_plain, Map<String, String> file_plain){
		// One Message is taken up front and filled in by whichever path runs.
		Message msg = handler.obtainMessage();
		try {
			// This client uses HttpClient's defaults, not the 30-second timeouts the other methods
			// set.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// A null boundary makes the entity generate its own boundary, and UTF-8 is used to
			// encode the part headers.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,Charset.forName("UTF-8"));
			// text_plain must not be null because its key set is iterated unconditionally; each
			// entry becomes a UTF-8 text part named by its key.
			for(String key : text_plain.keySet()){
				StringBody comment = new StringBody(text_plain.get(key), Charset.forName("utf-8"));
				reqEntity.addPart(key, comment);
			}
			// file_plain maps part names to file paths and may be null for text-only uploads;
			// FileBody reads the file only when the request is written, so a missing file fails
			// inside execute.
			if(file_plain != null){
				for(String key : file_plain.keySet()){
					File file = new File(file_plain.get(key));
					FileBody bin = new FileBody(file);
					reqEntity.addPart(key, bin);
				}
			}
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			// On 200 with a body, obj is the response decoded with its own charset or the library
			// default; on any other status only what is set and obj stays as obtained.
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					msg.what = Params.SUCCESS;
					msg.obj = EntityUtils.toString(resEntity);
				}
			}else{
				msg.what = Params.FAILURE;
			}
			msg.sendToTarget();
		} catch (Exception e) {
			// A failure anywhere above, including while building parts, sends FAILURE with an
			// empty string as obj.
			e.printStackTrace();
			msg.what = Params.FAILURE;
			msg.obj = "";
			msg.sendToTarget();
			Log.e("msg","上传文件异常");
		}
	}
}
