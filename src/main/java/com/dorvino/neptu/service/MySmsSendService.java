/*
 * An empty Android Service whose onBind returns null, so nothing binds.
 */
package com.dorvino.neptu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MySmsSendService extends Service{

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
