/*
 * Result payload for RefreshTokenResponse holding only a UserOauthModel. Unknown JSON properties
 * are ignored, and a null oauth is left out on write.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RefreshTokenResultMode {
	
	private UserOauthModel oauth;

	public  UserOauthModel getOauth() {
		return oauth;
	}

	public void setOauth( UserOauthModel oauth) {
		this.oauth = oauth;
	}
	

}
