/*
 * A GridLayoutManager that widens its column count to suit the width of the RecyclerView it is
 * attached to. On attach it computes a span count from the base count given to the constructor; if
 * the view has no width yet, a one-shot global layout listener repeats the computation once layout
 * has happened. When adaptive columns are on, the count is the one whose cell width comes closest
 * to the base grid width divided by the base count.
 */
package com.Dordatra.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, set on attach and cleared on detach, so the manager never keeps a detached
     * view alive; computeSpanCount returns the base count while it is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Kept in sync through setSpanCount; each new computation starts from the base count given to
     * the constructor, so it stays the same for the same width.
     */
    protected int spanCount;
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Iterates up to 9 possible span counts, starting at the given one, looking for the one which
     * yields cell sizes that most closely match the intended cell size.
     */
    protected final int computeSpanCount(int spanCount) {
        final int span0 = spanCount;
        int nearestSpan = span0;

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return span0;

        int viewDimension = recyclerView.getWidth();

        // A width of 0 means the view has not been laid out; the base count is used for now and
        // the listener sets the real one after layout.
        if (viewDimension == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            return span0;
        }

        Context context = recyclerView.getContext();

        if (LayoutUtils.useAdaptiveColumns(context)) {
            viewDimension = recyclerView.getWidth();

            // With a base grid width of 720 and a base count of 2 the goal is 360 per cell.
            final int cellWidthGoal = LayoutUtils.getBaseGridWidth(context) / span0;
            int nearestDistance = Integer.MAX_VALUE;
            int previousDistance = nearestDistance;

            // On a 1080-wide view with goal 360: span 2 gives 540 (distance 180), span 3 gives 360
            // (distance 0), span 4 gives 270 (distance 90); the distance grew, so the loop stops
            // and 3 is used.
            for (int i = 0; i < 9; i++) {
                int span = span0 + i;
                int cellWidth = viewDimension / span;

                int distance = Math.abs(cellWidth - cellWidthGoal);

                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestSpan = span;
                } else {
                    // Cell width only shrinks as the span grows, so once the distance rises again
                    // later spans can only be further away.
                    if (distance > previousDistance)
                        break;
                }

                previousDistance = distance;
            }
        } else {
            viewDimension = recyclerView.getWidth();
        }

        return nearestSpan;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);

        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")

        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes the listener run once, since the span count change
            // triggers another layout pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The outer manager computes the count, but it is applied to whatever
            // GridLayoutManager the view holds at this point.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            ((GridLayoutManager)layoutManager).setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
