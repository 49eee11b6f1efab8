/*
 * Success callback carrying a bind-device-info response; other callbacks are inherited from
 * FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.BindDeviceInfoResponse;

public interface BindDeviceInfoListener extends FailedBaseListener {
    void onBindDeviceInfoSuccess(BindDeviceInfoResponse response);
}
