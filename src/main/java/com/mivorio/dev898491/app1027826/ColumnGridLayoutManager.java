/*
 * A GridLayoutManager that can widen its column count to fit the RecyclerView's width when
 * ThemeUtils turns on the adaptive grid. The spanCount field keeps the count requested through
 * setSpanCount. The count actually applied is computed from it when the view is attached, or after
 * the first layout if the view has no width yet. A weak reference holds the view only while it is
 * attached.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This field holds the requested base count, while the count applied through
     * super.setSpanCount may be larger.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        // A view that has not been laid out yet has zero width, so the count is computed again
        // from a one-shot listener once the layout is done.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isAdaptiveGrid(context)) {
            int width = recyclerView.getWidth();
            // Example: with a reference width of 600 and spanCount 2, the target is 300. For a
            // width of 1080, count 2 gives a difference of 240, count 3 gives 60 and count 4 gives
            // 30. Count 5 gives 84, which is worse than the previous step, so the loop stops and
            // returns 4.
            int targetWidth = ThemeUtils.getReferenceWidth(context) / spanCount;
            int minCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int maxDiff = Integer.MAX_VALUE;
            // Try up to 9 larger column counts and keep the one whose column width is closest to the target.
            for (int step = 0; step < 9; step++) {
                int count = spanCount + step;
                int d = Math.abs((width / count) - targetWidth);
                if (d < minDiff) {
                    minDiff = d;
                    minCount = count;
                } else {
                    // maxDiff holds the previous step's difference, so the search ends as soon as
                    // the difference starts growing after the best value.
                    if (d > maxDiff) {
                        break;
                    }
                }
                maxDiff = d;
            }
            return minCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calls the superclass directly so the computed count does not overwrite the requested
        // count kept in the field.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before Jelly Bean, the remove method had only this older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener removes itself before recomputing, so it runs once per registration.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

}
