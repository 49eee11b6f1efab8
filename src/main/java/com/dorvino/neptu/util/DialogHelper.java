/*
 * Wraps SweetAlertDialog construction behind static show methods that differ only in a style code,
 * button labels and listeners. The public entry points funnel into five private builders. Each
 * builder sets the title, confirm text and click callbacks, and adds a cancel button only when its
 * label is non-null. Two static fields keep the latest input dialog and the current loading
 * dialog, so setProgress, setLoadingProgress, updateLoadingMessage and dismissLoading act on
 * whichever of these was shown last.
 */
package com.dorvino.neptu.util;

import android.content.Context;
import android.text.Editable;
import android.view.WindowManager;

import com.dorvino.neptu.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class DialogHelper {

	/**
	 * Replaced on every createInputDialog call and never reset to null in this class, so
	 * setProgress always targets the most recent input dialog.
	 */
	private static SweetAlertDialog inputDialog;
	/**
	 * Current loading dialog, or null when none is tracked. showLoadingDialog replaces it and
	 * dismissLoading clears it.
	 */
	private static SweetAlertDialog loadingDialog;

	/**
	 * Type 2 opens a confirm dialog and type 1 a success dialog, and any other value shows
	 * nothing.
	 */
	public static void showByType(int type, Context context, String msg, ConfirmListener listener) {
		if (type == 2)
			showConfirm(context, msg, listener);
		else if (type == 1)
			showSuccess(context, msg, listener);
	}

	/**
	 * Builds a single-button dialog with style code 2, labelled with the confirm string resource.
	 * It passes a null cancel label, so no cancel button appears.
	 */
	public static void showConfirm(Context context, String msg, ConfirmListener listener) {
		showConfirmButton(context, msg, context.getString(R.string.confirm), listener);
	}

	public static void showConfirmButton(Context context, String msg, String buttonText, ConfirmListener listener) {
		showTwoButtons(context, msg, buttonText, listener, null, null);
	}

	public static void showTwoButtons(Context context, String msg, String confirmText, ConfirmListener confirmListener, String cancelText, ConfirmListener cancelListener) {
		createDialog(2, context, msg, confirmText, confirmListener, cancelText, cancelListener);
	}

	/**
	 * Behaves the same as showWarningMessage: both route through showWarning to createDialog with
	 * style code 3 and no listener.
	 */
	public static void showMessage(Context c, String msg) {
		showWarning(c, msg, null);
	}

	public static void showWarning(Context context, String msg, ConfirmListener listener) {
		showWarningButton(context, msg, context.getString(R.string.confirm), listener);
	}

	/**
	 * Routes to showErrorTwoButtons, so the warning and error variants share style code 3.
	 */
	public static void showWarningButton(Context context, String msg, String buttonText, ConfirmListener listener) {
		showErrorTwoButtons(context, msg, buttonText, listener, null, null);
	}

	/**
	 * Builds the dialog with createSimpleDialog, which makes it non-cancelable, so the back key
	 * cannot close it.
	 */
	public static void showError(Context context, String msg, String buttonText, ConfirmListener listener) {
		createSimpleDialog(3, context, msg, buttonText, listener);
	}

	/**
	 * Uses the same style code 3 as showErrorTwoButtons, but is built by createTwoButtonDialog,
	 * which also makes the dialog non-cancelable.
	 */
	public static void showWarningTwoButtons(Context context, String msg,
	                                                String confirmText, ConfirmListener confirmListener,
	                                                String cancelText, ConfirmListener cancelListener) {
		createTwoButtonDialog(3, context, msg, confirmText, confirmListener, cancelText,
							  cancelListener);
	}

	public static void showErrorTwoButtons(Context context, String msg,
	                                                String confirmText, ConfirmListener confirmListener,
	                                                String cancelText, ConfirmListener cancelListener) {
		createDialog(3, context, msg, confirmText, confirmListener, cancelText,
					 cancelListener);
	}

	public static void showWarningMessage(Context c, String msg) {
		showWarning(c, msg, null);
	}

	public static void showSuccess(Context context, String msg, ConfirmListener listener) {
		showSuccessButton(context, msg, context.getString(R.string.confirm), listener);
	}

	public static void showSuccessButton(Context context, String msg, String buttonText, ConfirmListener listener) {
		showSuccessTwoButtons(context, msg, buttonText, listener, null, null);
	}

	public static void showSuccessTwoButtons(Context context, String msg,
	                                                String confirmText, ConfirmListener confirmListener,
	                                                String cancelText, ConfirmListener cancelListener) {
		createDialog(1, context, msg, confirmText, confirmListener, cancelText,
					 cancelListener);
	}

	/**
	 * Uses style code 6 and adds a toggle whose state changes are reported without closing the
	 * dialog.
	 */
	public static void showWithToggle(Context context, String msg,
	                                  String confirmText, ConfirmListener confirmListener,
	                                  String cancelText, ConfirmListener cancelListener,
	                                  String toggleText, ToggleListener toggleListener) {
		createToggleDialog(6, context, msg, confirmText, confirmListener, cancelText,
						   cancelListener, toggleText, toggleListener);
	}

	/**
	 * Uses style code 7. Once the dialog is shown, the soft keyboard is held open and the dialog
	 * stays reachable through setProgress.
	 */
	public static void showWithInput(Context context, String msg,
	                                 String confirmText, ConfirmListener confirmListener,
	                                 String cancelText, ConfirmListener cancelListener,
	                                 String inputHint, InputListener inputListener) {
		createInputDialog(7, context, msg, confirmText, confirmListener, cancelText,
						  cancelListener, inputHint, inputListener);
	}

	/**
	 * Shared builder for the confirm, warning and success dialogs. Each button callback calls
	 * dialog.dismissWithAnimation() before its listener, and either listener may be null.
	 */
	private static void createDialog(int style,
	                                 Context context,
	                                 String msg,
	                                 String confirmText, final ConfirmListener confirmListener,
	                                 String cancelText, final ConfirmListener cancelListener) {
		// The message becomes the title, while the content text is set to null.
		SweetAlertDialog dialog = new SweetAlertDialog(context, style).showCancelButton(false)
																							 .setTitleText(msg)
																							 .setContentText(null)
																							 .setConfirmText(confirmText)
																							 .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (confirmListener != null) {
																	  confirmListener.onConfirm();
																  }
															  }
															 });

		// The cancel button is set up only when a label is given. Otherwise showCancelButton(false) is called
		// instead.
		if (cancelText != null) {
			dialog.setCancelText(cancelText)
				  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (cancelListener != null) {
																	  cancelListener.onConfirm();
																  }
															  }

					 });
		} else {
			dialog.showCancelButton(false);
		}
		dialog.show();
	}

	private static void createToggleDialog(int style, Context context, String msg,
	                                       String confirmText, final ConfirmListener confirmListener,
	                                       String cancelText, final ConfirmListener cancelListener,
	                                       String toggleText, final ToggleListener toggleListener) {
		// Follows the same chain as createDialog plus a toggle. The toggle callback does not
		// dismiss the dialog, so each flip reports the new checked state and the dialog stays open
		// until a button is pressed.
		SweetAlertDialog dialog = new SweetAlertDialog(context, style).showCancelButton(false)
																							 .setTitleText(msg)
																							 .setContentText(null)
																							 .setConfirmText(confirmText)
																							 .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (confirmListener != null) {
																	  confirmListener.onConfirm();
																  }
															  }
														  })
														  .setToggleText(toggleText)
														  .setToggleListener(new SweetAlertDialog.OnSweetToggleListener() {
															 @Override
															 public void onToggle(SweetAlertDialog dialog, boolean isChecked) {
																 // With a null toggle listener, flips are silent.
																 if (toggleListener != null) {
																	 toggleListener.onToggle(isChecked);
																 }
															 }
														 });

		if (cancelText != null) {
			dialog.setCancelText(cancelText)
				  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (cancelListener != null) {
																	  cancelListener.onConfirm();
																  }
															  }
					 });
		} else {
			dialog.showCancelButton(false);
		}
		dialog.show();
	}

	private static void createInputDialog(int style, Context context, String msg,
	                                      String confirmText, final ConfirmListener confirmListener,
	                                      String cancelText, final ConfirmListener cancelListener,
	                                      String inputHint, final InputListener inputListener) {
		// Stored in the static field rather than a local variable, so setProgress can reach the
		// dialog after this method returns.
		inputDialog = new SweetAlertDialog(context, style).showCancelButton(false)
																				   .setTitleText(msg)
																				   .setContentText(null)
																				   .setConfirmText(confirmText)
																				   .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
																		@Override
																		public void onClick(SweetAlertDialog dialog) {
																			dialog.dismissWithAnimation();
																			if (confirmListener != null) {
																				confirmListener.onConfirm();
																			}
																		}
																	})
																	.setInputHint(inputHint)
																	.setInputListener(new SweetAlertDialog.OnSweetInputListener() {
																		@Override
																		public void onInput(Editable text) {
																			// Forwards the Editable as a String. inputListener
																			// is called without a null check, so callers must
																			// pass one.
																			inputListener.onInput(text.toString());
																		}
																	});

		if (cancelText != null) {
			inputDialog.setCancelText(cancelText)
						 .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
															@Override
															public void onClick(SweetAlertDialog dialog) {
																dialog.dismissWithAnimation();
																if (cancelListener != null) {
																	cancelListener.onConfirm();
																}
															}
					});
		} else {
			inputDialog.showCancelButton(false);
		}
		inputDialog.show();
		// Asks the dialog window to keep the soft keyboard visible while the dialog is up.
		inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Does nothing before any input dialog has been created.
	 */
	public static void setProgress(int progress) {
		if (inputDialog != null) {
			inputDialog.setProgress(progress);
		}
	}

	private static void createSimpleDialog(int style, Context c, String s, String text,
	                                       final ConfirmListener confirmListener) {
		SweetAlertDialog dialog = new SweetAlertDialog(c, style).showCancelButton(false)
																							 .setTitleText(s)
																							 .setContentText(null)
																							 .setConfirmText(text)
																							 .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							  @Override
							  public void onClick(SweetAlertDialog dialog) {
								  dialog.dismissWithAnimation();
								  if (confirmListener != null) {
									  confirmListener.onConfirm();
								  }
							  }
						 });
		// Being non-cancelable, this dialog ignores the back key, so the confirm button is the
		// user's way to close it.
		dialog.setCancelable(false);
		dialog.show();
	}

	private static void createTwoButtonDialog(int style,
	                                          Context context,
	                                          String msg,
	                                          String confirmText, final ConfirmListener confirmListener,
	                                          String cancelText, final ConfirmListener cancelListener) {
		SweetAlertDialog dialog = new SweetAlertDialog(context, style).showCancelButton(false)
																							 .setTitleText(msg)
																							 .setContentText(null)
																							 .setConfirmText(confirmText)
																							 .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (confirmListener != null) {
																	  confirmListener.onConfirm();
																  }
															  }
			  });
		// No else branch is needed, because the chain above already hid the cancel button.
		if (cancelText != null) {
			dialog.setCancelText(cancelText)
				  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
															  @Override
															  public void onClick(SweetAlertDialog dialog) {
																  dialog.dismissWithAnimation();
																  if (cancelListener != null) {
																	  cancelListener.onConfirm();
																  }
															  }
					 });
		}
		// Non-cancelable like createSimpleDialog. Without a cancel label, the confirm button is
		// the only button the user can press.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Takes the title from the loading string resource and shows no button and no progress.
	 */
	public static void showLoading(Context context) {
		showLoadingMessage(context, context.getString(R.string.loading));
	}

	public static void showLoadingMessage(Context c, String s) {
		// A null label means no button. Since the dialog is non-cancelable, only dismissLoading
		// closes it.
		showLoadingWithButton(c, s, null, null);
	}

	public static void showLoadingCancel(Context c, String s, ConfirmListener listener) {
		// The cancel string resource labels the single button. Pressing it dismisses the loading
		// dialog and then calls the listener.
		showLoadingWithButton(c, s, c.getString(R.string.cancel), listener);
	}

	public static void showLoadingWithButton(Context c, String s, String buttonText,
	                                         ConfirmListener listener) {
		// The button text goes into the cancel slot of showLoadingDialog, and the confirm slot is
		// always null here.
		showLoadingDialog(c, false, s, null, null, buttonText, listener);
	}

	public static void dismissLoading() {
		if (loadingDialog != null) {
			// The spinner is stopped before the dismiss animation. Nulling the field afterwards
			// makes isLoadingShowing return false and lets the next show create a fresh dialog.
			loadingDialog.getProgressHelper().stopSpinning();
			loadingDialog.dismissWithAnimation();
			loadingDialog = null;
		}
	}

	public static void showLoadingNoCancel(Context c, String s) {
		// Passes no button label. It differs from showLoadingMessage only in asking for the
		// progress indicator.
		showCancelableLoading(c, s, null, null);
	}

	public static void showCancelableLoading(Context c, String s, String buttonText,
	                                         ConfirmListener listener) {
		// With showProgress true, the progress helper is reset to 0 so that setLoadingProgress can
		// advance it.
		showLoadingDialog(c, true, s, null, null, buttonText, listener);
	}

	public static void setLoadingProgress(float pro) {
		if (loadingDialog != null) {
			// Does nothing when no loading dialog is tracked.
			loadingDialog.getProgressHelper().setInstantProgress(pro);
		}
	}

	/**
	 * Alias for dismissLoading. Confirm, warning and input dialogs are not affected.
	 */
	public static void dismiss() {
		dismissLoading();
	}

	public static void showLoadingDialog(Context context, boolean showProgress, String loadingString,
	                                     final String confirmText, final ConfirmListener confirmListener,
	                                     final String cancelText, final ConfirmListener cancelListener) {
		// Any earlier loading dialog is dismissed first, so the single static field never loses
		// track of a visible one.
		if (loadingDialog != null) {
			dismissLoading();
		}
		// Every loading dialog uses style code 5.
		loadingDialog = new SweetAlertDialog(context, 5);
		loadingDialog.setTitleText(loadingString);
		loadingDialog.setCancelable(false);
		// getProgressHelper().setProgress(0f) is called only when progress is requested.
		if (showProgress) {
			loadingDialog.getProgressHelper().setProgress(0f);
		}
		if (confirmText != null) {
			loadingDialog.setConfirmText(confirmText);
			loadingDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetDialog) {
					// The confirm path closes through dismissLoading, so the static field is
					// cleared as well.
					dismissLoading();
					if (confirmListener != null) {
						confirmListener.onConfirm();
					}
				}
			});
		}
		if (cancelText != null) {
			loadingDialog.setCancelText(cancelText);
			loadingDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetDialog) {
					// With a null listener, the cancel button does nothing. Dismissal happens only
					// together with the callback.
					if (cancelListener != null) {
						dismissLoading();
						cancelListener.onConfirm();
					}
				}
			});
		}
		loadingDialog.show();
	}

	/**
	 * Changes the title in place, and does nothing when no loading dialog is tracked.
	 */
	public static void updateLoadingMessage(String message) {
		if (loadingDialog != null) {
			loadingDialog.setTitleText(message);
		}
	}

	/**
	 * Reflects the tracked field: true from showLoadingDialog until dismissLoading runs.
	 */
	public static boolean isLoadingShowing() {
		return loadingDialog != null;
	}

	/**
	 * Receives the input field's text as a plain String.
	 */
	public interface InputListener {
		void onInput(String input);
	}

	public interface ToggleListener {
		void onToggle(boolean isChecked);
	}

	/**
	 * Shared by confirm and cancel buttons, which both report through onConfirm.
	 */
	public interface ConfirmListener {
		void onConfirm();
	}

}
