/*
 * Stand-in for the Android Support Library's RecyclerView, which no registry here serves: the
 * members this app calls. It makes and binds one view per adapter item and leaves their
 * measuring and placing to its LayoutManager; it does not scroll or recycle views.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private LayoutManager layoutManager;
    private Adapter<?> adapter;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow())
            layoutManager.onDetachedFromWindow(this, recycler);
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow()) layout.onAttachedToWindow(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, whereas the support library's setAdapter accepts null and
        // empties the list.
        adapter.recyclerView = this;
        bindViews();
    }

    @SuppressWarnings("unchecked")
    private <VH extends ViewHolder> void bindViews() {
        removeAllViews();
        Adapter<VH> items = (Adapter<VH>) adapter;
        for (int i = 0; i < items.getItemCount(); i++) {
            // Every holder is created with view type 0, where the support library passes
            // getItemViewType for the position.
            VH holder = items.onCreateViewHolder(this, 0);
            items.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) layoutManager.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) layoutManager.onDetachedFromWindow(this, recycler);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (layoutManager != null) ? layoutManager.measureChildren(this, width) : 0;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager != null) layoutManager.layoutChildren(this);
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        /** Measures the children for the given width; returns the height they need. */
        abstract int measureChildren(RecyclerView view, int width);

        abstract void layoutChildren(RecyclerView view);

        public void requestLayout() {
            if (recyclerView != null) recyclerView.requestLayout();
        }
    }

    public final class Recycler {
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            // Rebinds by running setAdapter again, so every item view is created afresh; the
            // support library instead notifies its registered observers and schedules a relayout.
            if (recyclerView != null) recyclerView.setAdapter(this);
        }
    }
}
