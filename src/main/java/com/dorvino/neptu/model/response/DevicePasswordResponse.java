/*
 * Response subtype whose result holds a DevicePasswordResultModel. Unknown properties are ignored
 * on read, and null properties, including an unset result, are left out when Jackson writes it.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.DevicePasswordResultModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DevicePasswordResponse extends Response{
	
	private DevicePasswordResultModel result;

	public void setResult(DevicePasswordResultModel result) {
		this.result = result;
	}

	public DevicePasswordResultModel getResult() {
		return result;
	}

}
