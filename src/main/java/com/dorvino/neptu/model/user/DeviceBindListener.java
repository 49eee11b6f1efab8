/*
 * Callback for a successful bind request, receiving the parsed DeviceBindResponse. Its other
 * members are inherited from FailedBaseListener.
 */
package com.dorvino.neptu.model.user;

import com.dorvino.neptu.model.FailedBaseListener;
import com.dorvino.neptu.model.response.DeviceBindResponse;

public interface DeviceBindListener extends FailedBaseListener {

    public void onDeviceBindSuccess(DeviceBindResponse deviceBindResponse);

}
