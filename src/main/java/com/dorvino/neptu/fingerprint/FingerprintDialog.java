/*
 * Themed dialog that ignores touches outside it and inflates the given layout in onCreate.
 */
package com.dorvino.neptu.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class FingerprintDialog extends Dialog {

    private int layoutId;

	public FingerprintDialog(Context context, int themeId, int layoutId) {
		super(context, themeId);
        this.layoutId = layoutId;
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after this runs, on first show.
		setContentView(layoutId);
	}
}
