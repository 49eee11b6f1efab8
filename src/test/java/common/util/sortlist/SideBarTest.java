package common.util.sortlist;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SideBarTest {

    private static void touch(SideBar bar, int action, float y) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    @Test
    public void dragReportsEachNewLetterAndShowsItUntilTheFingerLifts() {
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication(), null);
        TextView dialog = new TextView(RuntimeEnvironment.getApplication());
        dialog.setVisibility(View.INVISIBLE);
        List<String> letters = new ArrayList<>();
        bar.setTextView(dialog);
        bar.setOnTouchingLetterChangedListener(letters::add);
        bar.layout(0, 0, 20, 270); // 27 letters, 10 px each

        touch(bar, MotionEvent.ACTION_DOWN, 25);
        touch(bar, MotionEvent.ACTION_MOVE, 28);
        touch(bar, MotionEvent.ACTION_MOVE, 265);
        assertEquals(Arrays.asList("C", "#"), letters);
        assertEquals("#", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());

        touch(bar, MotionEvent.ACTION_UP, 265);
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }
}
