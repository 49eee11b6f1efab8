/*
 * Steps a user through 21 device function tests one at a time, each started from a confirmation
 * dialog. onResume posts a dialog for the test at testIndex, or a done dialog once all have run.
 * Confirming shows a loading overlay, and startCurrentTest maps testIndex to a TestCase for the
 * FunctionTest runner. The runner calls back onTestResult, which dismisses the overlay, builds a
 * message with this test's result and the next test's name, advances testIndex and shows the next
 * dialog. After the last test, confirming the done dialog finishes the activity. testIndex is the
 * only cursor shared by every step, and the order of testNames must match the switch in
 * startCurrentTest.
 */
package com.dorvino.neptu.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dorvino.neptu.R;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

public class ActivityFunctionTest extends Activity implements FunctionTest.TestListener {

	/**
	 * Runs one TestCase per call and reports back to this activity through the TestListener
	 * callbacks.
	 */
	private FunctionTest testRunner;

	/**
	 * Index of the next test to run, from 0 up to testNames.length; reaching the length means
	 * every test has reported a result.
	 */
	private int testIndex;

	/**
	 * Position i labels case i in startCurrentTest; entries 17 to 20 run the list, property, reset
	 * and battery tests again after the write and delete steps.
	 */
	private String[] testNames = {// 命令名称表
			"读取电量测试",//0
			"读取属性测试",//1
			"读取文件列表测试",//2
			"恢复出厂设置测试",//3
			"读取页列表测试",//4
			"写入页信息测试",//5
			"写文件测试",//6
			"读取缩略图测试",//7
			"读文件测试",//8
			"读片段文件测试",//9
			"更新文件属性测试",//10
			"删除文件测试",//11
			"密码测试",//12
			"读取标签列表测试",//13
			"写入标签测试",//14
			"更新标签测试",//15
			"删除标签测试",//16
			"读取文件列表测试",//17
			"读取属性测试",//18
			"恢复出厂设置测试",//19
			"读取电量测试"//20
	};

	/**
	 * Pieces joined into dialog text: the prefix goes before a test name, and the success or
	 * failure word goes after it.
	 */
	private String tipPrefix = "将要进行";
	private String successText = "成功";
	private String failureText = "失败";
	private String nextText = "下一步";
	private String doneText = "完成";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(ActivityFunctionTest.class.getSimpleName(), "onCreate");
		setContentView(R.layout.function_test_layout);
		// A new activity instance always starts from the first test.
		testIndex = 0;
		testRunner = new FunctionTest();
		// The listener is set before any test can start, so no result callback is lost.
		testRunner.setListener(this);
	}

	@Override
	protected void onResume() {
		Log.d(ActivityFunctionTest.class.getSimpleName(), "onResume");
		super.onResume();
		// Runs on every resume, so returning to the activity shows the current step's dialog again
		// after 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once testIndex equals the table length there is no name to show, so the done
				// text is used instead.
				showStepDialog(testIndex < testNames.length ? tipPrefix + testNames[testIndex] : doneText);
			}
		}, 500);
	}

	private void showStepDialog(final String message) {
		Log.d(ActivityFunctionTest.class.getSimpleName(), "functionTest:message is " + message);
		// A pending test gets a next button that runs it; when none is left, the button closes the
		// activity.
		if (testIndex < testNames.length) {
			DialogHelper.showWarningButton(this, message, nextText, new DialogHelper.ConfirmListener() {
				@Override
				public void onConfirm() {
					Log.d(ActivityFunctionTest.class.getSimpleName(), "next test");
					// The overlay stays up until onTestResult or onTestError dismisses it.
					DialogHelper.showLoadingMessage(ActivityFunctionTest.this,
					        getString(R.string.default_hud_tips));
					startCurrentTest();
				}
			});
		} else {
			DialogHelper.showWarningButton(this, message, doneText, new DialogHelper.ConfirmListener() {
				@Override
				public void onConfirm() {
					Log.d(ActivityFunctionTest.class.getSimpleName(), "test done");
					finish();
				}
			});
		}
	}

	@Override
	public void onTestResult(TestCase testCase, boolean success) {
		DialogHelper.dismissLoading();
		// Three cases: before the last test the message names the result and the next test; at the
		// last test it names only the result; past the end the callback is ignored and no dialog
		// appears. Example: test 0 succeeds, giving testNames[0] + successText + "," + tipPrefix +
		// testNames[1], and testIndex becomes 1.
		if (testIndex < (testNames.length - 1)) {
			final String message;
			if (success) {
				message = testNames[testIndex] + successText + "," + tipPrefix
				        + testNames[testIndex + 1];
			} else {
				message = testNames[testIndex] + failureText + "," + tipPrefix
				        + testNames[testIndex + 1];
			}
			// Increment before showStepDialog so its index check and its next button refer to the
			// following test.
			testIndex++;
			showStepDialog(message);
		} else if (testIndex == (testNames.length - 1)) {
			final String message;
			if (success) {
				message = testNames[testIndex] + successText;
			} else {
				message = testNames[testIndex] + failureText;
			}
			// 20 becomes 21, which equals the table length, so showStepDialog shows the done
			// button.
			testIndex++;
			showStepDialog(message);
		}
	}

	@Override
	public void onTestError(final String message) {
		// testIndex is not advanced and no new dialog opens; the same test is offered again when
		// onResume reposts its dialog.
		DialogHelper.dismissLoading();
		UiHelper.showErrorToast(this, message);
	}

	/**
	 * Indices outside 0 to 20 match only the default branch and start nothing.
	 */
	private void startCurrentTest() {
		Log.d(ActivityFunctionTest.class.getSimpleName(), "testGo:" + "testIndex = " + testIndex);
		switch (testIndex) {
		case 0:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_BATTERY);
			break;
		case 1:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_PROPERTY);
			break;
		case 2:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_FILE_LIST);
			break;
		case 3:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_DATA_CLEAN);
			break;
		case 4:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_PAGE_LIST);
			break;
		case 5:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_WRITE_PAGE_LIST);
			break;
		case 6:
			// The file count of 10 is set on the runner just before the automatic write-file test
			// starts.
			testRunner.setFileCount(10);
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_WRITE_FILE_AUTO);
			break;
		case 7:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_THUMB);
			break;
		case 8:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_FILE);
			break;
		case 9:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_FILE_PART);
			break;
		case 10:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_UPDATE_FILE_PROPERTY);
			break;
		case 11:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_DELETE_FILE);
			break;
		case 12:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_SET_PASSWORD);
			break;
		case 13:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_TAG_LIST);
			break;
		case 14:
			// The label count of 10 is set just before the write-label test starts.
			testRunner.setLabelCount(10);
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_WRITE_TAG);
			break;
		case 15:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_UPDATE_TAG);
			break;
		case 16:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_DELETE_TAG);
			break;
		case 17:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_FILE_LIST);
			break;
		case 18:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_PROPERTY);
			break;
		case 19:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_DATA_CLEAN);
			break;
		case 20:
			testRunner.startTest(ActivityFunctionTest.this, TestCase.TEST_READ_BATTERY);
			break;
		default:
			break;
		}
	};
}
