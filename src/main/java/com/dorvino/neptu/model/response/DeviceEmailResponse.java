package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * result is the secret e-mail the server now holds for the device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEmailResponse extends Response {
	private String result;

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
