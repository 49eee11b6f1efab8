/*
 * Response subtype carrying one LogListDetailModel as its result, whose logContent can be parsed
 * further into a LogDetailModel. Unknown properties are ignored.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.LogListDetailModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMsgUpResponse extends Response{
	private LogListDetailModel result;

	public void setResult(LogListDetailModel result) {
		this.result = result;
	}

	public LogListDetailModel getResult() {
		return result;
	}

}
