// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the sign-in (authorisation) request and its answer.
// The answer carries the authorisation code the app exchanges for openid/access_token.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
