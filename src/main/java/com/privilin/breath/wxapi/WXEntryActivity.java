/*
 * Registers itself with the WeChat SDK's IWXAPI as the event handler and lets handleIntent pass
 * the incoming intent to onReq or onResp. onResp turns a successful answer into a broadcast and
 * closes the screen; any other result closes it without a broadcast.
 */
package com.privilin.breath.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privilin.breath.Params;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's callback screen. WeChat starts it with the answer to a sign-in or a share; a successful
 * sign-in is passed on with its code (Params.WECHATTOKENGET, extra "wechatToken"), a successful
 * share as Params.WXSHARE. It closes right away.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The final true asks the SDK to check the WeChat app's signature.
		api = WXAPIFactory.createWXAPI(this, Params.WECHATAPPID, true);
		// onResp closes the screen; without an answer to hand on it closes here.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// A cancelled, denied or failed answer sends nothing, so whoever waits for the broadcast
		// never hears back.
		if (resp.errCode == BaseResp.ERR_OK) {
			if (resp instanceof SendAuth.Resp) {
				// LoginActivity exchanges this code for the access token.
				sendBroadcast(new Intent(Params.WECHATTOKENGET).putExtra("wechatToken", ((SendAuth.Resp) resp).code));
			} else {
				sendBroadcast(new Intent(Params.WXSHARE));
			}
		}
		finish();
	}
}
