/*
 * Bind-state payload with an integer bound flag and a username, where isBind turns the flag into a
 * boolean. Null properties are omitted on write.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BindDevideInfoModel {
	private int bound;
	private String username;

	public void setBound(int bound) {
		this.bound = bound;
	}

	public int getBound() {
		return bound;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Only the value 1 counts as bound, so 0, 2 or any other value gives false.
	 */
	public boolean isBind() {
		return this.getBound() == 1 ? true : false;
	}
}
