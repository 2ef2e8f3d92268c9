// Stand-in for the host messenger app's EmptyCell: only the members this plug-in calls.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.FrameLayout;

/** A blank row of a set height in pixels. */
public class EmptyCell extends FrameLayout {

    private int cellHeight;

    public EmptyCell(Context context) {
        super(context);
    }

    public void setHeight(int height) {
        if (cellHeight != height) {
            cellHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
    }
}
