// Stand-in for the Android support library class android.support.v7.widget.GridLayoutManager, written for this project.
package android.support.v7.widget;

import android.content.Context;

/**
 * The framework's own copy of GridLayoutManager (com.android.internal.widget) under the support library's name.
 * It is a framework LinearLayoutManager, not a subclass of the stand-in LinearLayoutManager.
 */
public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /** Hands the framework's calls on to the methods that take the support RecyclerView, which subclasses override. */
    @Override
    public final void onAttachedToWindow(com.android.internal.widget.RecyclerView view) {
        // A plain framework RecyclerView here throws ClassCastException; the support library does
        // no such cast.
        onAttachedToWindow((RecyclerView) view);
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
    }

    @Override
    public final void onDetachedFromWindow(com.android.internal.widget.RecyclerView view,
            RecyclerView.Recycler recycler) {
        onDetachedFromWindow((RecyclerView) view, recycler);
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
    }
}
