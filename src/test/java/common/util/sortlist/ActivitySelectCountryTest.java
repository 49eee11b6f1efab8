/*
 * Drives the country picker's side letter bar with touch events, then checks that the list moved
 * to the first country of the touched section and that the letter overlay appears on touch and
 * hides on release.
 */
package common.util.sortlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectCountryTest {

    /**
     * Reads the section letter of the list item at position. The adapter's items are Country
     * objects.
     */
    private static String sectionAt(ListView list, int position) {
        return ((Country) list.getAdapter().getItem(position)).getSectionLetter();
    }

    @Test
    public void touchingALetterOnTheSideBarScrollsTheListToThatSection() {
        ActivitySelectCountry activity = Robolectric.buildActivity(ActivitySelectCountry.class).setup().visible().get();
        SideBar bar = activity.findViewById(R.id.sidrbar);
        ListView list = activity.findViewById(R.id.country_lvcountry);
        TextView dialog = activity.findViewById(R.id.dialog);

        // "C" is the third of the bar's 27 letters
        float y = bar.getHeight() * 2.5f / 27;
        // The test treats the 27 letters as equal slots. y is the middle of the third slot, clear
        // of both of its edges: a 540-px bar gives y = 50, which is 2.5 slots of 20 px down.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Idling the main looper runs any work the touch posted, so the list's selection is
        // settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        int first = list.getSelectedItemPosition();
        assertEquals("C", sectionAt(list, first));
        // The item before it must belong to another section, which proves the list went to the
        // first C item and not just to any C item.
        assertNotEquals("C", sectionAt(list, first - 1));
        assertEquals("C", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());

        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger hides the letter overlay again.
        assertEquals(View.GONE, dialog.getVisibility());
    }
}
