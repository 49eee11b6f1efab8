/*
 * Relays Android screen-on, screen-off and user-present broadcasts to one ScreenStateListener.
 * register stores the listener and registers an inner receiver with the context for all three
 * actions; unregister removes that receiver and drops both references.
 */
package com.dorvino.neptu.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DeviceScreenListener {
	private Context mContext;
	private ScreenStateReceiver mScreenBroadcastReceiver;
	/**
	 * Read by the receiver at broadcast time, so register sets it before registering the receiver.
	 */
	private ScreenStateListener mScreenStateListener;

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}

	public DeviceScreenListener(Context context) {
		this.mContext = context;
		mScreenBroadcastReceiver = new ScreenStateReceiver();
	}

	/**
	 * 监听系统广播
	 * <p/>
	 * <action android:name="android.intent.action.USER_PRESENT" />
	 * <action android:name="android.intent.action.SCREEN_OFF" />
	 * <action android:name="android.intent.action.SCREEN_ON" />
	 */
	public void register(ScreenStateListener listener) {
		mScreenStateListener = listener;
		// The receiver is recreated here when a previous unregister cleared it.
		if (mScreenBroadcastReceiver == null) {
			mScreenBroadcastReceiver = new ScreenStateReceiver();
		}
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(mScreenBroadcastReceiver, screenStatusIF);
	}

	/**
	 * Call once per register. Afterwards the receiver is null until the next register, so another
	 * unregister would pass null.
	 */
	public void unregister() {
		mContext.unregisterReceiver(mScreenBroadcastReceiver);
		mScreenBroadcastReceiver = null;
		mScreenStateListener = null;
	}

	private class ScreenStateReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action to the current listener; any other action is ignored.
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {

				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

				mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mScreenStateListener.onUserPresent();
			}
		}

	}

}
