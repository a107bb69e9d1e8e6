// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the IWXAPI handle. No WeChat app is involved:
// sendReq answers at once by starting the app's own <package>.wxapi.WXEntryActivity with the answer in
// the intent (as WeChat does), and handleIntent there hands that answer to the handler's onResp.
// A sign-in answers errCode 0 with a fresh authorisation code; a share answers
// errCode 0.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context);
	}

	private static final class StandInWXAPI implements IWXAPI {
		private static final String AUTH = "wxapi_standin_auth";
		private static final String ERRCODE = "wxapi_standin_errcode";
		private static final String CODE = "wxapi_standin_code";

		private final Context context;

		StandInWXAPI(Context context) {
			this.context = context;
		}

		/**
		 * Always true, and nothing is registered; the real call registers the app id with the
		 * installed WeChat app.
		 */
		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra(AUTH, req instanceof SendAuth.Req);
			intent.putExtra(ERRCODE, BaseResp.ERR_OK);
			if (req instanceof SendAuth.Req) {
				intent.putExtra(CODE, UUID.randomUUID().toString().replace("-", ""));
			}
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(AUTH)) {
				return false;
			}
			BaseResp resp;
			if (intent.getBooleanExtra(AUTH, false)) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(CODE);
				resp = auth;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			resp.errCode = intent.getIntExtra(ERRCODE, BaseResp.ERR_OK);
			handler.onResp(resp);
			return true;
		}
	}
}
