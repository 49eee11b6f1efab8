/*
 * Accepts any broadcast delivered to it, keeps no state and takes no action.
 */
package com.dorvino.neptu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 空实现
 */
public class MySmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
