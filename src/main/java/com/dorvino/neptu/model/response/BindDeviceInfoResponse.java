/*
 * Response subtype whose result payload is a BindDevideInfoModel. Jackson ignores unknown JSON
 * properties when reading it.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.BindDevideInfoModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BindDeviceInfoResponse extends Response{
	
	private BindDevideInfoModel result;

	public void setResult(BindDevideInfoModel result) {
		this.result = result;
	}

	public BindDevideInfoModel getResult() {
		return result;
	}
	
}
