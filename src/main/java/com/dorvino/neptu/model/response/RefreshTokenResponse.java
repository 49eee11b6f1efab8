/*
 * Response subtype whose result is a RefreshTokenResultMode, which holds only a UserOauthModel.
 * Unknown properties are ignored on read, and null properties are omitted on write.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.RefreshTokenResultMode;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RefreshTokenResponse extends Response {
	
	private RefreshTokenResultMode result;

	public void setResult(RefreshTokenResultMode result) {
		this.result = result;
	}

	public RefreshTokenResultMode getResult() {
		return result;
	}

}
