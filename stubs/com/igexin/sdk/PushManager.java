// Stand-in for the Getui push SDK's PushManager: gives this device's client id, made once at random
// and kept in the app's SharedPreferences so it stays the same across runs. Push messages reach the
// app as a broadcast to its receiver with Bundle "action" 10001 and "payload" bytes.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Unlike the Getui SDK, whose client id comes from registering with the push service, this one
	 * is made locally, so it is never null.
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences("getui_push", Context.MODE_PRIVATE);
		String id = prefs.getString("clientid", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", id).commit();
		}
		return id;
	}
}
