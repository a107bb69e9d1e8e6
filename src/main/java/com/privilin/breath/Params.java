/*
 * Collects the values that two sides of the app must agree on: Handler result codes, broadcast
 * actions and their payload conventions, login and play types, and the server type strings. The
 * server addresses are built once, when the class loads, from system properties with a default. To
 * change them, the property must be set before Params is first used. Every member is static final
 * and nothing is computed after class load.
 */
package com.privilin.breath;

/**
 * Constants shared by the whole app: server addresses, Handler results, broadcast actions,
 * login types, play types and the marker strings mixed into list data.
 * Server addresses come from the system property breath.urlhead (loopback by default).
 * App keys and secrets are placeholders.
 */
public class Params {
	/** Root of the backend, no trailing slash. */
	public static final String URLHEAD = System.getProperty("breath.urlhead", "http://127.0.0.1:18080");
	/** Share page of a live room; the room id is appended. */
	public static final String WEBURL = URLHEAD + "/web/liveRoom?liveRoomId=";
	/** User agreement page shown on the regist screen. */
	public static final String ITEMURL = URLHEAD + "/web/item.html";
	/** App download page that is shared from the settings screen. */
	public static final String downloadUrl = URLHEAD + "/web/download.html";
	/** WeChat code-for-token exchange address. */
	public static final String WECHATTOKENURL = System.getProperty("breath.wechat", URLHEAD) + "/sns/oauth2/access_token";

	// Handler msg.what of a finished request
	public static final int SUCCESS = 0x1001;
	/**
	 * SUCCESS and FAILURE are the two msg.what values a request Handler branches on; a Handler
	 * that also gets other what values must test for these explicitly.
	 */
	public static final int FAILURE = 0x1002;

	// App keys and secrets
	public static final String QQAPPId = "placeholder-qq-app-id";
	public static final String WBAPPKEY = "placeholder-weibo-app-key";
	public static final String WECHATAPPID = "placeholder-wechat-app-id";
	public static final String WECHATAPPSECRET = "placeholder-wechat-app-secret";
	public static final String RONGAPPKEY = "placeholder-rong-app-key";
	public static final String appSecret = "placeholder-app-secret";
	public static final String salt = "placeholder-salt";

	// Values sent to the backend
	public static final String DIVECETYPE = "android";
	public static final String ALIPAY_CHANNELID = "alipay";
	/** Number of chat messages asked for per danmaku request. */
	public static final int randomNumber = 20;
	/** Length in seconds of one danmaku time window. */
	public static final int timeDepart = 10;

	// Login types
	public static final String WITHOUTNAMELOGIN = "withoutName";
	/**
	 * Login types are plain strings, so they must match stored or received values exactly,
	 * including case, and be compared with equals.
	 */
	public static final String WITHNAMELOGIN = "withName";
	public static final String QQLOGIN = "qq";
	public static final String WBLOGIN = "wb";
	public static final String WXLOGIN = "wx";

	// Play types
	public static final String SEEDING = "seeding";
	/**
	 * SEEDING and HISTORY are the two values MyApplication.playType is meant to hold.
	 */
	public static final String HISTORY = "history";

	// Vote item types as the server sends them
	public static final String VOTE = "10";
	/**
	 * Vote types come as text, so they are compared as strings. For example, "010" would not match
	 * VOTE.
	 */
	public static final String LOTTERYED = "20";
	public static final String BONUS = "30";

	// Push message types (SECRETMESSAGE is also a broadcast action)
	public static final String SECRETMESSAGE = "secretMessage";
	/**
	 * The spelling is part of the value, and matching code compares against this exact string.
	 */
	public static final String CONMENT = "conment";
	public static final String SUBJECTOPEN = "subjectOpen";
	public static final String SYSTEMMESSAGE = "systemMessage";

	// Broadcast actions
	public static final String LOGINSUCCESS = "com.privilin.breath.LOGINSUCCESS";
	/**
	 * The package prefix keeps these actions apart from those of other apps. A receiver registered
	 * with an IntentFilter, as the download pages do, hears matching broadcasts from anywhere on
	 * the device.
	 */
	public static final String LOGOUTSUCCESS = "com.privilin.breath.LOGOUTSUCCESS";
	public static final String CHANGETOWITHOUTNAME = "com.privilin.breath.CHANGETOWITHOUTNAME";
	public static final String USERINFOUPDATED = "com.privilin.breath.USERINFOUPDATED";
	public static final String REFRESHHOME = "com.privilin.breath.REFRESHHOME";
	public static final String REFRESHDISCOVER = "com.privilin.breath.REFRESHDISCOVER";
	public static final String REFRESHORDER = "com.privilin.breath.REFRESHORDER";
	public static final String REFRESHMINE = "com.privilin.breath.REFRESHMINE";
	public static final String ORDER = "com.privilin.breath.ORDER";
	public static final String ORDERCANCLE = "com.privilin.breath.ORDERCANCLE";
	public static final String ORDEROPEN = "com.privilin.breath.ORDEROPEN";
	public static final String showIndexGuide = "com.privilin.breath.showIndexGuide";
	public static final String GO2MINE = "com.privilin.breath.GO2MINE";
	public static final String CHANGEPLAYSTATE = "com.privilin.breath.CHANGEPLAYSTATE";
	public static final String OPTIONSELECT = "com.privilin.breath.OPTIONSELECT";
	/**
	 * Both download pages also reload their lists on this action.
	 */
	public static final String SUBJECTDELETE = "com.privilin.breath.SUBJECTDELETE";
	public static final String WXSHARE = "com.privilin.breath.WXSHARE";
	public static final String WECHATTOKENGET = "com.privilin.breath.WECHATTOKENGET";
	/**
	 * downloadProgress carries the extras "programId" and "percent". DownloadingFragment hears all
	 * three download actions, and DownloadedFragment hears downloadOver.
	 */
	public static final String downloadProgress = "com.privilin.breath.downloadProgress";
	public static final String downloadOver = "com.privilin.breath.downloadOver";
	public static final String startNewDownload = "com.privilin.breath.startNewDownload";

	// Markers mixed into the home list
	public static final String SEEDINGTAG = "seedingTag";
	/**
	 * Marker strings must differ from any real value the home list can hold, or a real row would
	 * be taken for a marker.
	 */
	public static final String HISTORYTAGTOP = "historyTagTop";
	public static final String HISTORYTAGBottom = "historyTagBottom";

	/** Id of the player notification. */
	public static final int NOTIFICATIONCODE = 1001;
	/** Vote percent refresh interval, ms. */
	public static final int REFRESHTIME = 3000;
	/** Time a danmaku takes to cross the screen, ms. */
	public static final long SCROLLTIME = 8000;
}
