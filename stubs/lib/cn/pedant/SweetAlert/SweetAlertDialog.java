// Stand-in for the modified SweetAlertDialog fork (cn.pedant.SweetAlert) the app was built with;
// no registry serves that fork. A plain Dialog built in code: a coloured mark or a progress bar
// by alert type, a title, a message, a toggle (type 6), a text input (type 7), and cancel and
// confirm buttons.
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Alert types as the app uses them: 0 plain, 1 success, 2 confirm, 3 warning or error,
 * 5 loading, 6 with a toggle, 7 with a text input. A button without a click listener closes
 * the dialog.
 */
public class SweetAlertDialog extends Dialog {
    private final TextView titleView;
    private final TextView contentView;
    private final CheckBox toggleView;
    private final EditText inputView;
    private final Button cancelButton;
    private final Button confirmButton;
    private final ProgressHelper progressHelper;
    private OnSweetClickListener cancelClickListener;
    private OnSweetClickListener confirmClickListener;
    private OnSweetToggleListener toggleListener;
    private OnSweetInputListener inputListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 40, 40, 40);

        View mark = new View(context);
        int[] markColours = {Color.TRANSPARENT, Color.rgb(76, 175, 80), Color.rgb(33, 150, 243), Color.rgb(244, 67, 54)};
        mark.setBackgroundColor(alertType < markColours.length ? markColours[alertType] : Color.TRANSPARENT);
        root.addView(mark, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setMax(1000);
        progressBar.setVisibility(alertType == 5 ? View.VISIBLE : View.GONE);
        root.addView(progressBar);
        progressHelper = new ProgressHelper(progressBar);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        root.addView(titleView);
        contentView = new TextView(context);
        contentView.setVisibility(View.GONE);
        root.addView(contentView);

        toggleView = new CheckBox(context);
        toggleView.setVisibility(alertType == 6 ? View.VISIBLE : View.GONE);
        toggleView.setOnCheckedChangeListener((button, isChecked) -> {
            if (toggleListener != null) toggleListener.onToggle(this, isChecked);
        });
        root.addView(toggleView);
        inputView = new EditText(context);
        inputView.setVisibility(alertType == 7 ? View.VISIBLE : View.GONE);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputListener != null) inputListener.onInput(s);
            }
        });
        root.addView(inputView);

        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> click(cancelClickListener));
        buttons.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(v -> click(confirmClickListener));
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismissWithAnimation();
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * A label shows the cancel button.
     */
    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return showCancelButton(text != null);
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * A label shows the confirm button; a loading dialog without one has none.
     */
    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        confirmButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setToggleText(String text) {
        toggleView.setText(text);
        return this;
    }

    public SweetAlertDialog setToggleListener(OnSweetToggleListener listener) {
        toggleListener = listener;
        return this;
    }

    public SweetAlertDialog setInputHint(String hint) {
        inputView.setHint(hint);
        return this;
    }

    public SweetAlertDialog setInputListener(OnSweetInputListener listener) {
        inputListener = listener;
        return this;
    }

    /**
     * Caps the input at maxLength characters, cutting what is over. ActivityAddTag sets 24, or
     * one less than the text's length when the text is over its 24-byte limit.
     */
    public void setProgress(int maxLength) {
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (inputView.length() > maxLength) {
            inputView.setText(inputView.getText().subSequence(0, maxLength));
            inputView.setSelection(maxLength);
        }
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public void dismissWithAnimation() {
        // This dismisses at once with no out-animation. The SweetAlertDialog library instead
        // animates the dialog out and dismisses it when that animation ends.
        dismiss();
    }

    /**
     * The loading bar: it runs until a progress between 0 and 1 is set.
     */
    public static class ProgressHelper {
        private final ProgressBar progressBar;

        ProgressHelper(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void setProgress(float progress) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(progress * progressBar.getMax()), true);
        }

        public void setInstantProgress(float progress) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(progress * progressBar.getMax()));
        }

        public void stopSpinning() {
            progressBar.setIndeterminate(false);
        }
    }

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog dialog);
    }

    public interface OnSweetToggleListener {
        void onToggle(SweetAlertDialog dialog, boolean isChecked);
    }

    public interface OnSweetInputListener {
        void onInput(Editable text);
    }
}
