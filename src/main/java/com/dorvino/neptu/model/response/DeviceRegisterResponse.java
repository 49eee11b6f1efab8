/*
 * Response subtype whose result holds a DeviceRegisterResultMode. Unknown JSON properties are
 * ignored on read, and null properties are omitted when Jackson writes it.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.DeviceRegisterResultMode;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceRegisterResponse extends Response{
	
	private DeviceRegisterResultMode result;

	public void setResult(DeviceRegisterResultMode result) {
		this.result = result;
	}

	public DeviceRegisterResultMode getResult() {
		return result;
	}

}
