// Stand-in for the QQ SDK (com.tencent.tauth): no QQ app is involved. login completes at once to the
// listener's onComplete with a JSONObject {openid, access_token, expires_in} made for that call, and a
// share reports success ({"ret":0}). Callbacks are posted to the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	/** Sign-ins are valid this many seconds. */
	private static final long EXPIRES_IN = 7776000L;

	private final Handler main = new Handler(Looper.getMainLooper());

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * The activity and scope are ignored; the real login opens QQ or a web page for the user to
	 * sign in.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			json.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			json.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		complete(listener, json);
	}

	/**
	 * The params Bundle is never read, so any share succeeds; the real call hands it to QQ.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		complete(listener, json);
	}

	/** Results are delivered straight to the listener, so there is no activity result to read. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void complete(final IUiListener listener, final JSONObject json) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(json);
			}
		});
	}
}
