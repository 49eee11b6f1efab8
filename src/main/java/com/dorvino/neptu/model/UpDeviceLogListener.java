/*
 * Callback interface that adds a LogMsgUpResponse success method to FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.LogMsgUpResponse;

public interface UpDeviceLogListener extends FailedBaseListener {
	void onUpDeviceLogsSuccess(LogMsgUpResponse logMsgUpResponse);
}
