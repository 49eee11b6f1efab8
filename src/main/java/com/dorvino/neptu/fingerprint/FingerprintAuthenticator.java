/*
 * Runs a fingerprint check behind a modal dialog and reports the outcome through
 * FingerprintAuthCallback. authenticate shows the dialog, applies any title and reason set before
 * the call, and starts a scan tied to a fresh CancellationSignal. authCallback handles the
 * results: success and errors dismiss the dialog and notify the callback, while failed matches
 * count down three attempts. The back key, the cancel text and running out of attempts all cancel
 * the signal.
 */
package com.dorvino.neptu.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import common.util.sortlist.AppLogger;

/**
 * Fingerprint authenticator.
 */
public class FingerprintAuthenticator {

	private final Context context;
	private final FingerprintAuthCallback callback;

	private final FingerprintManager fingerprintManager;
	private final KeyguardManager keyguardManager;
	/**
	 * Replaced on every authenticate, since a cancelled signal stays cancelled; the listeners read
	 * this field when they fire, so they cancel the current scan.
	 */
	private CancellationSignal cancellationSignal = new CancellationSignal();

	private FingerprintDialog dialog;
	private String title;
	private String description;
	/**
	 * Reset to 3 by each authenticate and lowered by one on each failed match.
	 */
	private int remainingAttempts;

	public FingerprintAuthenticator(Context context, FingerprintAuthCallback callback) {
		this.context = context;
		this.callback = callback;

		fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * Check whether fingerprint authentication can be used.
	 * @return fingerprint can be used.
	 */
	public boolean isAvailable() {
		// The checks run in this order and stop at the first failure; a debug line is logged after
		// each check that passes.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		log("FingerAuth", "有指纹权限");

		if (!fingerprintManager.isHardwareDetected()) {
			return false;
		}

		log("FingerAuth", "有指纹模块");

		if (!keyguardManager.isKeyguardSecure()) {
			return false;
		}

		log("FingerAuth", "已开启锁屏密码");

		if (!fingerprintManager.hasEnrolledFingerprints()) {
			return false;
		}

		log("FingerAuth", "已录入指纹");

		return true;
	}

	/**
	 * Start fingerprint recognition.
	 */
	public void authenticate() {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			// No dialog is made on this path, so notifyCancelled can only dismiss one left over
			// from an earlier call.
			notifyCancelled();
			return;
		}

		cancellationSignal = new CancellationSignal();
        dialog = new FingerprintDialog(context, R.style.iOSDialog, R.layout.dialog_ios);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					// Returning false leaves the back key unconsumed, so the dialog still gets its
					// normal back handling after the scan is cancelled.
					cancellationSignal.cancel();
				}
				return false;
			}
		});
		// Shown before the views are looked up, because FingerprintDialog sets its layout in
		// onCreate, which show triggers.
		dialog.show();

		TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_text_view);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancellationSignal.cancel();
			}
		});

		// The title and reason take effect only if set before this call; setting them later does
		// not change the open dialog.
		if (title != null) {
			TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text_view);
			titleTextView.setText(title);
		}
		if (description != null) {
			TextView descriptionTextView = (TextView) dialog.findViewById(R.id.description_text_view);
			descriptionTextView.setText(description);
		}
		remainingAttempts = 3;
		// Passes no CryptoObject, flags 0 and a null handler, so the callbacks arrive on the main
		// thread's looper.
		fingerprintManager.authenticate(null, cancellationSignal, 0, authCallback, null);
	}

	/**
	 * Set dialog title.
	 * @param title dialog title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Set prompt desc.
	 * @param description prompt desc.
	 */
	public void setReason(String description) {
		this.description = description;
	}

	private final FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {
		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			notifyCancelled();
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			// Help hints show only a toast; the attempt count and the dialog stay as they are.
			showToast(helpString.toString());
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			notifySucceeded();
		}

		@Override
		public void onAuthenticationFailed() {
			remainingAttempts--;
			// With three attempts, the first two failures show the count left (2, then 1); the
			// third reaches 0 and cancels the scan.
			if (remainingAttempts <= 0) {
				cancellationSignal.cancel();
			} else {
				// Moves the title up to 8 pixels left and up, 50 ms per pass, repeated 8 times
				// with reversal: nine passes, about 450 ms.
				TranslateAnimation shake = new TranslateAnimation(0, -8, 0, -8);
				shake.setInterpolator(new OvershootInterpolator());
				shake.setDuration(50);
				shake.setRepeatCount(8);
				shake.setRepeatMode(Animation.REVERSE);

				TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text_view);
				titleTextView.setText(((MyApplication) MyApplication.getMyContext()).getString(R.string.fingerprint_recognition_failed) +
                        ((MyApplication) MyApplication.getMyContext()).getString(R.string.free) +
                        remainingAttempts + ((MyApplication) MyApplication.getMyContext()).getString(R.string.fingerprint_recognition_failed_suffix));
				titleTextView.startAnimation(shake);

				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern starts at once and vibrates for 800 ms; -1 means it does not repeat.
				vibrator.vibrate(new long[] { 0, 800 }, -1);
			}
		}
	};

	/**
	 * Authentication canceled.
	 */
	private void notifyCancelled() {
		// the dialog does not exist yet when the permission check fails
		if (dialog != null) {
			dialog.dismiss();
		}

		// With no callback set, the dialog is still dismissed and nothing else happens.
		if (callback != null) {
			callback.onAuthCancelled();
		}
	}

	/**
	 * Authentication succeeded.
	 */
	private void notifySucceeded() {
		// Needs a dialog: success is only reported for a scan that authenticate started after
		// creating one.
		dialog.dismiss();

		if (callback != null) {
			callback.onAuthSucceeded();
		}
	}

	/**
	 * Show the help text as a short toast.
	 */
	private void showToast(String helpString) {
		Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
	}

	private void log(String tag, String message) {
		AppLogger.debug(tag, message);
	}
}
