/*
 * Callback delivering a DeviceEmailResponse, with onFailed inherited from FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.DeviceEmailResponse;

public interface DeviceEmailListener extends FailedBaseListener {

	public void onDeviceEmail(DeviceEmailResponse response);

}
