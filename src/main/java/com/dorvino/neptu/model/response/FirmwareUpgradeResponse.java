/*
 * Envelope for the firmware check; its result field holds a FirmwareUpgradeResultResponse, and
 * unknown JSON keys are ignored.
 */
package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareUpgradeResponse extends Response {
	private FirmwareUpgradeResultResponse result;

	public void setResult(FirmwareUpgradeResultResponse result) {
		this.result = result;
	}

	public FirmwareUpgradeResultResponse getResult() {
		return result;
	}
}
