/*
 * Stand-in for the Android Support Library's GridLayoutManager, which no registry here serves:
 * the members this app calls. It lays the RecyclerView's item views out in rows of span-count
 * equal columns.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int columns;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Unlike the support library, which throws IllegalArgumentException for a span count below 1,
     * this stub accepts any count.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount == columns) return;
        columns = spanCount;
        requestLayout();
    }

    @Override
    int measureChildren(RecyclerView view, int width) {
        int cellWidth = width / columns;
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1 || i == view.getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView view) {
        int cellWidth = view.getWidth() / columns;
        int top = 0;
        int rowHeight = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            int left = (i % columns) * cellWidth;
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
