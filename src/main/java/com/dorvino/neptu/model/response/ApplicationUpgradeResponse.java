package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to the version check; the envelope code 404 says there is no newer version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationUpgradeResponse extends Response {
	private ApplicationUpgradeResultResponse result;

	public void setResult(ApplicationUpgradeResultResponse result) {
		this.result = result;
	}

	public ApplicationUpgradeResultResponse getResult() {
		return result;
	}
}
