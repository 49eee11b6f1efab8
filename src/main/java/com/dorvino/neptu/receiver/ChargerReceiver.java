/*
 * Handles USB accessory broadcasts and a permission-result broadcast for the default charger. For
 * any intent that carries an accessory extra, it logs the accessory's manufacturer, description
 * and model. When such an accessory is detached, the default charger is closed. Separately, the
 * permission action passes its granted flag on to the charger.
 */
package com.dorvino.neptu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.dorvino.charger.Charger;

import common.util.sortlist.AppLogger;

public class ChargerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is dropped before its extras or action are read.
		if (intent == null)
			return;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The accessory extra is read whatever the action is, so a permission broadcast that
			// carries an accessory is logged as well.
			final UsbAccessory mUsbAccessory = (UsbAccessory) bundle
					.get(UsbManager.EXTRA_ACCESSORY);
			if (mUsbAccessory != null) {
				String manu = mUsbAccessory.getManufacturer();
				if (manu != null) {
					AppLogger.info("ChargerReceiver", "manufacturer: "
							+ mUsbAccessory.getManufacturer());

					// Only accessories whose manufacturer contains "dorvino" close the default
					// charger on detach. The attach case is matched but does nothing.
					if (manu.contains("dorvino")
							&& intent
									.getAction()
									.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
						// usb acc detached
						AppLogger.debug("ChargerReceiver", "usb detached");

						Charger.getDefaultCharger().close();
					}

					if (manu.contains("dorvino")
							&& intent
									.getAction()
									.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {

					}
				}

				String desc = mUsbAccessory.getDescription();
				if (desc != null) {
					AppLogger.info("ChargerReceiver",
							"description: " + mUsbAccessory.getDescription());
				}

				String mod = mUsbAccessory.getModel();
				if (mod != null) {
					AppLogger.info("ChargerReceiver",
							"model: " + mUsbAccessory.getModel());
				}
			}
		}

		// This check sits outside the extras block, so a permission result is still handled when
		// the intent has no extras.
		if (intent.getAction().equals("com.dorvino.usb.accessory.permission")) {
			// A missing permission extra counts as denied (false).
			boolean granted = intent.getBooleanExtra("permission", false);
			AppLogger.info("ChargerReceiver", "permission: " + granted);

			Charger.getDefaultCharger().requestPermission(context, granted);
		}
	}

}
