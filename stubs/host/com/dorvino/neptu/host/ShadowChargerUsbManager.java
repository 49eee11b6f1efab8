package com.dorvino.neptu.host;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host stand-in (not the app's code) for the USB accessory link to the charger: Robolectric's
 * UsbManager shadow, whose openAccessory gives a regular file, with openAccessory giving instead
 * one end of a two-way socket whose other end {@link ChargerDevice} serves.
 */
@Implements(UsbManager.class)
public class ShadowChargerUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        return ChargerDevice.current().connect();
    }
}
