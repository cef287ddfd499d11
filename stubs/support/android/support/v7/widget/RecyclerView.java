// Stand-in for the Android support library class android.support.v7.widget.RecyclerView, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The framework's own copy of RecyclerView (com.android.internal.widget) under the support library's name;
 * Adapter, ViewHolder, LayoutManager, LayoutParams, Recycler and State come with it.
 */
public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Hands the framework's calls on to the methods that take this RecyclerView, which subclasses override. */
    public abstract static class ItemDecoration extends com.android.internal.widget.RecyclerView.ItemDecoration {

        /**
         * Final here, unlike the support library; subclasses override the overload taking this
         * RecyclerView instead.
         */
        @Override
        public final void getItemOffsets(Rect outRect, View view, com.android.internal.widget.RecyclerView parent,
                State state) {
            getItemOffsets(outRect, view, (RecyclerView) parent, state);
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public final void onDraw(Canvas c, com.android.internal.widget.RecyclerView parent, State state) {
            onDraw(c, (RecyclerView) parent, state);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
            super.onDraw(c, parent, state);
        }
    }
}
