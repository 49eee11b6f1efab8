/*
 * Response subtype whose result is a LogMsgResultResponse from this same package. Unknown JSON
 * properties are skipped.
 */
package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMsgResponse extends Response{
	private LogMsgResultResponse result;

	public void setResult(LogMsgResultResponse result) {
		this.result = result;
	}

	public LogMsgResultResponse getResult() {
		return result;
	}
	
}
