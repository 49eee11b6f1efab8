/*
 * Callback delivering a plain string response, with onFailed inherited from FailedBaseListener.
 */
package com.dorvino.neptu.model;

public interface DevicePasswordListener extends FailedBaseListener {

	public void onDevicePassword(String response);

}
