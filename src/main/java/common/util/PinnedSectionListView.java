package common.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that keeps the section row of the topmost visible row drawn at the top of the list.
 * Section rows are the rows whose view type the adapter reports as pinned; the next section row
 * pushes the pinned one up as it scrolls in.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void layoutChildren() {
        // Runs after a new adapter or a data change, so the pinned copy is built again.
        pinnedPosition = -1;
        super.layoutChildren();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        int section = findSection(first);
        // A section row that is itself fully in place at the top needs no copy drawn over it.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (section != pinnedPosition) {
            pinnedView = getAdapter().getView(section, null, this);
            pinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(first + i)) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - pinnedView.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    /** The position of the last section row at or above the given position, or -1. */
    private int findSection(int position) {
        if (getChildCount() == 0 || !(getAdapter() instanceof PinnedSectionListAdapter)) {
            return -1;
        }
        for (int p = Math.min(position, getAdapter().getCount() - 1); p >= 0; p--) {
            if (isPinned(p)) {
                return p;
            }
        }
        return -1;
    }

    private boolean isPinned(int position) {
        return ((PinnedSectionListAdapter) getAdapter()).isItemViewTypePinned(getAdapter().getItemViewType(position));
    }
}
