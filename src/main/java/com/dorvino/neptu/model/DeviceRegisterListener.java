/*
 * Callback delivering a DeviceRegisterResponse, with onFailed inherited from FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.DeviceRegisterResponse;

public interface DeviceRegisterListener extends FailedBaseListener {

	public void onDeviceRegister(DeviceRegisterResponse response);

}
