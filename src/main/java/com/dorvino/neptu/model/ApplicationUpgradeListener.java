/*
 * Callbacks for an upgrade check: either a result with an upgrade flag and response, or an error
 * code and message.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.ApplicationUpgradeResultResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({ "request", "other" })
public interface ApplicationUpgradeListener {
    public void onApplicationUpgradeResult(boolean hasUpgrade, ApplicationUpgradeResultResponse response);
    public void onAppFailed(int errorCode, String msg);
}
