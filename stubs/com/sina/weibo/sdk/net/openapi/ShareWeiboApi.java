// Stand-in for the Weibo SDK (com.sina.weibo.sdk): posting a status with a picture. No Weibo server is
// involved: upload reports success (posted to the main looper) with the JSON of the new status
// {"id", "text"}.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareWeiboApi {
	private ShareWeiboApi() {
	}

	public static ShareWeiboApi create(Context context, String appKey, String accessToken) {
		return new ShareWeiboApi();
	}

	/**
	 * The picture, lat, lon and the token given to create are never used or sent; the real call
	 * uploads them to Weibo.
	 */
	public void upload(String content, Bitmap bitmap, String lat, String lon, final RequestListener listener) {
		JSONObject status = new JSONObject();
		try {
			status.put("id", System.currentTimeMillis());
			status.put("text", content);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final String response = status.toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
