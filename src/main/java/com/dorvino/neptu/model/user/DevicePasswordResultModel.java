package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * password is the device's new super password digest, in hex.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicePasswordResultModel {
	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
