package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The envelope of every backend answer: {"code":200,"message":"OK","result":...}. Subclasses add
 * the typed result. Only code 200 is a success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {
	private int code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccessful() {
		return code == 200;
	}
}
