package com.dorvino.neptu.model.response;

/**
 * What HttpService hands its listeners: on a 2xx answer the body in data (code 200); on a failure
 * the HTTP status (-1 when there is none) and the error's message, with no data.
 */
public class HttpResponse {
	private int code;
	private String message;
	private String data;

	public HttpResponse(String data) {
		this(200, "OK");
		this.data = data;
	}

	public HttpResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}

	public boolean isSuccessful() {
		return code == 200;
	}
}
