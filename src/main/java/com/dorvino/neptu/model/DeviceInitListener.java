/*
 * Callback delivering a DeviceInitResponse, with onFailed inherited from FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.DeviceInitResponse;

public interface DeviceInitListener extends FailedBaseListener {

	public void onDeviceInit(DeviceInitResponse response);

}
