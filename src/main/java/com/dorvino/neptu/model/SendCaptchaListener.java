/*
 * Callback that receives the response when a captcha is sent successfully, on top of
 * FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.SendCaptchaResponse;

public interface SendCaptchaListener extends FailedBaseListener {
    void onSendCaptchaSuccess(SendCaptchaResponse response);
}
