package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a captcha request, and to the other requests that report through SendCaptchaListener
 * (feedback, binding a mobile, deleting a device): result is a plain string, e.g. the bound mobile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendCaptchaResponse extends Response {
	private String result;

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
