// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to a request, handed to
// IWXAPIEventHandler.onResp. errCode 0 (ERR_OK) is success.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public static final int ERR_OK = 0;

	public int errCode;
}
