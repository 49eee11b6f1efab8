/*
 * Response subtype carrying a UserResultModel (oauth, account, profile, info and devices) as its
 * result. Unknown JSON properties are ignored.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.UserResultModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogInResponse extends Response {

	private UserResultModel result;

	public UserResultModel getResult() {
		return result;
	}

	public void setResult(UserResultModel result) {
		this.result = result;
	}

}
