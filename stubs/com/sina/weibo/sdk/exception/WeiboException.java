// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a failed Weibo call. The stand-ins never fail, so
// none is ever made; the type exists for the listeners.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
