/*
 * Forwards the custom USB-disconnect broadcast to one optional listener, set through
 * setDisconnectListener; broadcasts with any other action are ignored.
 */
package com.dorvino.neptu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChargerDisconnectReceiver extends BroadcastReceiver {

	/**
	 * Only one listener is held: each set replaces the previous one, and setting null stops
	 * forwarding.
	 */
	private DisconnectListener disconnectListener;

	public void setDisconnectListener(DisconnectListener listener) {
		this.disconnectListener = listener;
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		if (intent.getAction().equals("com.dorvino.usb.disconnect")) {
			if (this.disconnectListener != null) {
				this.disconnectListener.onDisconnect();
			}
		}
	}

	public interface DisconnectListener {
		void onDisconnect();
	}

}
