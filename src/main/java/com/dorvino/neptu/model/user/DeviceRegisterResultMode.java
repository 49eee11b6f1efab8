package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * email is the secret e-mail kept for the device, empty when none is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceRegisterResultMode {
	private String email;

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
