// Stand-in for the Weibo SDK (com.sina.weibo.sdk): users/show. Answers (posted to the main looper) the
// JSON of the asked user built from the uid: {"id", "idstr", "screen_name":"weibo_<uid>"}.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	/**
	 * The token is ignored and nothing is requested; the real call fetches the user's profile from
	 * Weibo.
	 */
	public void show(long uid, final RequestListener listener) {
		JSONObject user = new JSONObject();
		try {
			user.put("id", uid);
			user.put("idstr", String.valueOf(uid));
			user.put("screen_name", "weibo_" + uid);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final String response = user.toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
