/*
 * Drops its adapter whenever the view leaves the window, releasing the adapter and its item views
 * along with it; the constructors simply pass through to RecyclerView.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView (final Context context) {
        super (context);
    }

    public DetachingRecyclerView (final Context context, final AttributeSet attrs) {
        super (context, attrs);
    }

    public DetachingRecyclerView (final Context context, final AttributeSet attrs, final int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow ();
        // Passing true recycles the current item views. The adapter stays null afterwards, so a
        // reattached view shows nothing until an adapter is set again.
        swapAdapter (null, true);
    }
}
