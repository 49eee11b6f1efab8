/*
 * Shows the user's avatar and name and leads on to binding a mobile number or changing it. The
 * extras "URL", "NICKNAME" and "TYPE" are copied into static fields, and type picks one of three
 * modes: bind, bind after a third-party login, or change. Both bind modes open
 * ActivityLoginBindInput with the same type. Change mode first goes through
 * ActivityVerifySuperPassword, whose static iHandler callback opens the input page.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.BackupSelectAdapter;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.RoundImageView;
import common.util.sortlist.AppLogger;

public class ActivityBindMobile extends ActivityBase {
	public static final int TYPE_BIND_MOBILE = 0;
	public static final int TYPE_BIND_MOBILE_THIRD = 1;
	public static final int TYPE_BIND_MOBILE_CHANGE = 2;
	/**
	 * Static, read by the button listeners after onCreate; it is -1 when "TYPE" is missing, which
	 * matches no case, so the action button does nothing.
	 */
	public static int type;

	Button actionButton;
	TextView nameText;
	RoundImageView avatarView;
	TextView mobileText;
	TextView hintText;
	/**
	 * Static, but onCreate overwrites it (and avatarUrl) from the intent each time, so values do
	 * not carry over between openings.
	 */
	private static String nickname;

	private static String avatarUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.info("ActivityBindMobile", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_bind);
		initViews();
		initTitleViews();
		Intent intent = getIntent();
		ActivityBindMobile.avatarUrl = intent.getStringExtra("URL");
		ActivityBindMobile.nickname = intent.getStringExtra("NICKNAME");
		ActivityBindMobile.type = intent.getIntExtra("TYPE", -1);
		setTitle(getString(R.string.mobile_bind));
		showTitleLeft();
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// In third-party mode, back also reopens ActivityLoginThird through
				// openPageCloseOthers.
				if (ActivityBindMobile.type == ActivityBindMobile.TYPE_BIND_MOBILE_THIRD) {
					openPageCloseOthers(ActivityLoginThird.class);
				}

			}
		});
		// Must run after initViews and after the extras are read, because it uses both the views
		// and the static fields.
		showUserInfoAndAction();
	}

	final void initViews() {
		actionButton = (Button) findViewById(R.id.button_ok);
		avatarView = (RoundImageView) findViewById(R.id.icon_avatar);
		nameText = (TextView) findViewById(R.id.text_name);
		hintText = (TextView) findViewById(R.id.text_hint);
		mobileText = (TextView) findViewById(R.id.text_mobile);
	}

	private void showUserInfoAndAction() {
		// Fall back to the signed-in user's avatar and name
		if (CommonUtils.isNullOrEmpty(avatarUrl)
				&& CommonUtils.isNullOrEmpty(nickname)) {
			avatarUrl = UserServerHandler.getInstance().getAvatarBaseUrl2();
			nickname = UserServerHandler.getInstance().getFirstName2();
		}
		AppLogger.info("bindmobile", avatarUrl);
		AppLogger.info("bindmobile", nickname);
		switch (type) {

		case TYPE_BIND_MOBILE:
		case TYPE_BIND_MOBILE_THIRD:
			mobileText.setVisibility(View.GONE);
			actionButton.setText(getString(R.string.mobile_bind));
			// Avatar and name are shown only when both are present; otherwise the bind modes keep
			// the layout's defaults.
			if (!CommonUtils.isNullOrEmpty(avatarUrl)
					&& !CommonUtils.isNullOrEmpty(nickname)) {
				// Initialises the image loader before displayImage uses it.
				BackupSelectAdapter.initImageLoader(activity);
				ImageLoader.getInstance().displayImage(avatarUrl, avatarView,
						BackupSelectAdapter.displayOptions);
				nameText.setText(ActivityBindMobile.nickname);
			}

			break;

		case TYPE_BIND_MOBILE_CHANGE:
			hintText.setVisibility(View.GONE);

			String mobile = UserServerHandler.getInstance().getMobile2();
			mobileText.setText(getString(R.string.current_mobile) + ":"
					+ mobile);
			actionButton.setText(getString(R.string.change_mobile));
			if (!CommonUtils.isNullOrEmpty(avatarUrl)
					&& !CommonUtils.isNullOrEmpty(nickname)) {
				BackupSelectAdapter.initImageLoader(activity);
				ImageLoader.getInstance().displayImage(avatarUrl, avatarView,
						BackupSelectAdapter.displayOptions);
				nameText.setText(ActivityBindMobile.nickname);
			} else {
				// Only change mode falls back to the app logo.
				avatarView.setImageResource(R.mipmap.app_logo);
			}
			break;

		}

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (type) {
				case TYPE_BIND_MOBILE:
					// The input page's static type is set before it opens, so it starts in the
					// matching mode.
					ActivityLoginBindInput.type = TYPE_BIND_MOBILE;
					openPage(ActivityLoginBindInput.class);
					finish();
					break;
				case TYPE_BIND_MOBILE_THIRD:
					ActivityLoginBindInput.type = TYPE_BIND_MOBILE_THIRD;
					openPage(ActivityLoginBindInput.class);
					finish();
					break;
				case TYPE_BIND_MOBILE_CHANGE:
					// The callback is set before the verification page opens; because this page
					// then finishes, the callback is what continues to the input page in change
					// mode.
					ActivityVerifySuperPassword.iHandler = new DoneCallback() {
						@Override
						public void onDone() {
							ActivityLoginBindInput.type = TYPE_BIND_MOBILE_CHANGE;
							openPage(ActivityLoginBindInput.class);
						}
					};
					openPage(ActivityVerifySuperPassword.class);
					finish();
					break;
				default:
					break;
				}
			}
		});
	}

}
