/*
 * Loads a list of articles from the server and opens the chosen one in the in-app web view. The
 * static TYPE, set before this page opens, chooses both the article category requested and the
 * title. The singleton server handler calls back into this page with the list or an error. A
 * tapped row hands its URL and body to ActivityWebView through static fields.
 */
package com.dorvino.neptu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.FuntionIntroduceListener;
import com.dorvino.neptu.model.response.FuntionIntroduceResponse;
import com.dorvino.neptu.model.user.FuntionIntroduceModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FunctionIntroAdapter;
import com.dorvino.neptu.ui.account.ActivityLogin;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

public class ActivityFunction extends ActivityBase implements FuntionIntroduceListener {

	ListView list;
	FunctionIntroAdapter adapter;

	/**
	 * Read in onCreate and in requestArticles. Only 2 and 3 get a title here, but any value still
	 * sends a request.
	 */
	public static int TYPE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_menu);

		initViews();
		initTitleViews();
		if (TYPE == 2) {
			setTitle(getString(R.string.function_introduction));
		} else if (TYPE == 3) {
			setTitle(getString(R.string.system_notification));
		}

		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	final void initViews() {
		list = (ListView) findViewById(R.id.list_main);
		list.setDividerHeight(0);
		list.setOnItemClickListener(new FunctionItemClickListener());
		requestArticles();
	}

	private void requestArticles() {
		// Without a network only an error toast appears and the list stays empty. The listener is
		// registered before getArticles so that the reply comes back to this page.
		if (CommonUtils.isNetworkConnected(this)) {
			UserServerHandler.getInstance().setFuntionIntroduceListener(this);
			UserServerHandler.getInstance().getArticles(TYPE);
		} else {
			UiHelper.showErrorToast(ActivityFunction.this, getString(R.string.disconnected_network_error));
		}
	}

	@Override
	public void onFuntionIntroduceSuccess(FuntionIntroduceResponse response) {
		AppLogger.info("ActivityFunction", "onFuntionIntroduceSuccess");
		// Only the first successful response fills the list. Later responses are dropped because
		// the adapter is already set.
		if (null == adapter) {
			adapter = new FunctionIntroAdapter(this, response.getResult());
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onFailed(int error, String message) {
		AppLogger.info("ActivityFunction", "onFailed");
		// A 403 opens the login page. Every other error is only logged.
		if (error == 403) {
			openPage(ActivityLogin.class);
		}
	}

	class FunctionItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FuntionIntroduceModel function = adapter.getFunction(position);
			// The web view reads these static fields when it opens, so they must be set before
			// openPage. The title is always the function-introduction string, whatever TYPE is.
			ActivityWebView.TITLE = getString(R.string.function_introduction);
			ActivityWebView.URL = function.getUrl();
			ActivityWebView.BODY = function.getBody();
			openPage(ActivityWebView.class);
		}
	}
}
