/*
 * Shows the contact page and lays it out by display language. For a language code ending in zh,
 * the service block and texts are centered with no padding; otherwise they are left-aligned with
 * 80 pixels of left padding. Tapping the feedback text opens ActivityFeedback.
 */
package com.dorvino.neptu.ui.setting;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import java.util.Locale;

public class ActivityContactUs extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_us);
		initTitleViews();
		setTitle(R.string.contact_us);
		// Runs after setContentView, because it looks up views in that layout.
		applyLanguageLayout();
	}

	private void applyLanguageLayout() {

		LinearLayout qq_wechat_service = (LinearLayout) findViewById(R.id.qq_wechat_service);
		TextView contact_us_one = (TextView) findViewById(R.id.contact_us_one);
		TextView contact_us_two = (TextView) findViewById(R.id.contact_us_two);
		TextView return_feedback = (TextView) findViewById(R.id.return_feedback);
		return_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(ActivityFeedback.class);
			}
		});

		MyApplication app = (MyApplication) MyApplication.getMyContext();
		// The locale is read from the application's resources, not this activity's; getLanguage
		// gives a code such as "zh" or "en", and endsWith matches any code ending in zh.
		Locale locale = app.getResources().getConfiguration().locale;
		String language = locale.getLanguage();

		if (language.endsWith("zh")) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER;
			contact_us_one.setGravity(Gravity.CENTER);
			contact_us_two.setGravity(Gravity.CENTER);
			return_feedback.setGravity(Gravity.CENTER);
			qq_wechat_service.setLayoutParams(p);
			qq_wechat_service.setPadding(0, 0, 0, 0);
			contact_us_one.setPadding(0, 0, 0, 0);
			contact_us_two.setPadding(0, 0, 0, 0);
			return_feedback.setPadding(0, 0, 0, 0);

		} else {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.LEFT;
			contact_us_one.setGravity(Gravity.LEFT);
			contact_us_two.setGravity(Gravity.LEFT);
			return_feedback.setGravity(Gravity.LEFT);
			qq_wechat_service.setLayoutParams(p);
			// setPadding takes raw pixels, so 80 is not scaled by screen density.
			qq_wechat_service.setPadding(80, 0, 0, 0);
			contact_us_one.setPadding(80, 0, 0, 0);
			contact_us_two.setPadding(80, 0, 0, 0);
			return_feedback.setPadding(80, 0, 0, 0);
		}

	}

}
