// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's handle on WeChat. Made by WXAPIFactory;
// requests are answered in-process through the app's own wxapi.WXEntryActivity, as WeChat would.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
