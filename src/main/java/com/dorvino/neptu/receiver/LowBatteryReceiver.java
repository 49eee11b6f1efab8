/*
 * Relays the custom low-battery broadcast to one optional listener, set through
 * setLowBatteryListener; broadcasts with any other action are ignored.
 */
package com.dorvino.neptu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LowBatteryReceiver extends BroadcastReceiver {
	
	/**
	 * Single slot: each set replaces the earlier listener, and null stops forwarding.
	 */
	private LowBatteryListener lowBatteryListener;
	
	public void setLowBatteryListener(LowBatteryListener listener) {
		this.lowBatteryListener = listener;
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		if (intent.getAction().equals("com.dorvino.charger.battery.low")) {
			if (this.lowBatteryListener != null) {
				this.lowBatteryListener.onLowBattery();
			}
		}
	}
	
	public interface LowBatteryListener {
		void onLowBattery();
	}
	
}
