/*
 * Holds one device uuid, built directly or by Jackson from JSON.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDeviceInfo {
	private String uuid;

	/**
	 * Lets Jackson create the object before calling setUuid.
	 */
	public UserDeviceInfo() {
	}

	public UserDeviceInfo(String uuid) {
		this.uuid = uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
