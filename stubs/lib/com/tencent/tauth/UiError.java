// Stand-in for the Tencent QQ open SDK's UiError (the SDK is served by no registry here).
package com.tencent.tauth;

/**
 * The error a QQ request answers with. The stand-in answers no request with an error, so it is
 * never handed out.
 */
public class UiError {
}
