// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request the app sends to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
