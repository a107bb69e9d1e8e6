// Stand-in for the QQ SDK (com.tencent.tauth): an error report. The stand-in Tencent never fails,
// so none is ever made; the type exists for the listeners' onError.
package com.tencent.tauth;

/**
 * Empty here; the real UiError carries errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
