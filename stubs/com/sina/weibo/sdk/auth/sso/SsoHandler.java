// Stand-in for the Weibo SDK (com.sina.weibo.sdk): no Weibo app is involved. authorize completes at
// once (posted to the main looper) to the listener's onComplete with a Bundle {uid, access_token,
// expires_in} made for that call.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;
import java.util.UUID;

public class SsoHandler {
	/** Sign-ins are valid this many seconds. */
	private static final long EXPIRES_IN = 157679999L;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The activity and AuthInfo are ignored; the real SsoHandler keeps them to open the Weibo app
	 * or a web sign-in page.
	 */
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		// A ten-digit numeric uid, as Weibo's are.
		values.putString("uid", String.valueOf(1000000000L + (RANDOM.nextLong() >>> 1) % 9000000000L));
		values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The result is delivered straight to the listener, so there is no activity result to read. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
