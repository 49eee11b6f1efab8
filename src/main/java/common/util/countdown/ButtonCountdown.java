package common.util.countdown;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Disables a button for 60 seconds and shows the seconds left on it, for example "59s", in the
 * counting colour. At the end the button gets its own text back, the finished colour, and is
 * enabled again.
 */
public class ButtonCountdown extends CountDownTimer {

    private final Button button;
    private final int countingColor;
    private final int finishedColor;
    private final CharSequence text;

    public ButtonCountdown(Button button, int countingColor, int finishedColor) {
        super(60000, 1000);
        this.button = button;
        this.countingColor = countingColor;
        this.finishedColor = finishedColor;
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setTextColor(countingColor);
        button.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        button.setText(text);
        button.setTextColor(finishedColor);
        button.setEnabled(true);
    }
}
