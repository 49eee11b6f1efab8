/*
 * Firmware upgrade callback: a result flag with its response, or an error code and message;
 * Jackson ignores request and other properties.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.FirmwareUpgradeResultResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"request", "other"})
public interface FirmwareUpgradeListener {
    void onFirmwareUpgradeResult(boolean isSuccess, FirmwareUpgradeResultResponse response);
    void onFirmwareFailed(int code,String errorMessage);
}
