// Stand-in for the WeChat SDK (com.tencent.mm.sdk): receives what WeChat sends back to the app's
// wxapi.WXEntryActivity (see IWXAPI.handleIntent).
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
