/*
 * Response subtype carrying a DeviceBindModel as its result. Jackson skips unknown JSON
 * properties, and DeviceBindListener receives it on success.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.DeviceBindModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceBindResponse extends Response{
	private DeviceBindModel result;

	public void setResult(DeviceBindModel result) {
		this.result = result;
	}

	public DeviceBindModel getResult() {
		return result;
	}
	
}
