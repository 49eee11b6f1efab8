/*
 * Lets the user type feedback and send it through UserServerHandler, using the captcha listener
 * interface for the reply. Submit rejects empty text and sends nothing without a network
 * connection. On success it hides the keyboard, shows a toast and closes the page; on failure it
 * only shows a toast and keeps the text.
 */
package com.dorvino.neptu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.CommonUtils;

public class ActivityFeedback extends ActivityBase implements SendCaptchaListener{
	EditText feedbackInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initViews();
		initTitleViews();
		setTitle(getString(R.string.feedback));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//隐藏键盘
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
				finish();
			}
		});
		// The right title button is the only way to submit.
		setButtonTitleRightClick(R.string.submit, submitClickListener);
	}

	final void initViews(){

		feedbackInput = (EditText) findViewById(R.id.input_feedback);
	}

	View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String feedback = feedbackInput.getText().toString();
			// Empty input is stopped here, so feedback is never sent with an empty string.
			if(!CommonUtils.isNullOrEmpty(feedback)){
				submitFeedback(feedback);
			}else
				UiHelper.showErrorToast(activity, getString(R.string.empty_feedback_error));
		}
	};

	final void submitFeedback(String feedback){
		if(CommonUtils.isNetworkConnected(this)) {
			// The listener is set before each request, because the handler is a shared singleton.
			UserServerHandler.getInstance().setSendCaptchaListener(ActivityFeedback.this);
			UserServerHandler.getInstance().feedback(feedback);
		}else
			UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
	}

	@Override
	public void onSendCaptchaSuccess(SendCaptchaResponse response) {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
		UiHelper.showInfoToast(this, getString(R.string.add_feedback_success_tips));
		activity.finish();
	}

	@Override
	public void onFailed(int statusCode, String error) {
		// statusCode and error are ignored, so every failure shows the same toast.
		UiHelper.showErrorToast(this, getString(R.string.add_feedback_failure_tips));

	}
}
