/*
 * Callback delivering a LogMsgResponse when device logs are fetched.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.LogMsgResponse;

public interface GetDeviceLogsListener extends FailedBaseListener {
    void onGetDeviceLogsSuccess(LogMsgResponse response);
}
