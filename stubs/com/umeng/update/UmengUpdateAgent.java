// Stand-in for the Umeng update SDK: there is no update service, so every check answers "no update"
// (status NO_UPDATE, hasUpdate false) to the listener set at the time the answer is given, on the
// main looper after update() returns, as the real check is asynchronous.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	/** Status passed with a "no update" answer. */
	static final int NO_UPDATE = 1;

	private static UmengUpdateListener listener;

	public static synchronized void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	/** The check transfers nothing, so there is nothing to hold back off Wi-Fi. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/**
	 * The context is not used and nothing leaves the device; the real agent asks the update
	 * server.
	 */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UmengUpdateListener l;
				synchronized (UmengUpdateAgent.class) {
					l = listener;
				}
				if (l != null) {
					l.onUpdateReturned(NO_UPDATE, new UpdateResponse(false));
				}
			}
		});
	}
}
