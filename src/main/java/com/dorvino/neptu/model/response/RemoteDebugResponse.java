/*
 * Response subtype whose result is a RemoteDebugModel. Unknown JSON properties are ignored when
 * Jackson reads it.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.RemoteDebugModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteDebugResponse extends Response {

	private RemoteDebugModel result;

	public void setResult(RemoteDebugModel result) {
		this.result = result;
	}

	public RemoteDebugModel getResult() {
		return result;
	}

}
