/*
 * Adds optional dividers and extra padding between RecyclerView items laid out in one orientation.
 * getItemOffsets reserves the space and onDraw paints the theme's listDivider drawable into it.
 * Both ask isDividerVisible for each child: a ViewHolder implementing DividerVisible decides for
 * itself, and any other holder falls back to defaultShowDivider. The orientation is checked once
 * in the constructor; vertical lists use the top and bottom offsets and horizontal lists the left
 * and right ones.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private Drawable divider;
    /**
     * Used for any holder that does not implement DividerVisible; the constructor never sets it,
     * so it stays false.
     */
    private boolean defaultShowDivider;
    private int basePadding;
    private int edgePadding;
    /**
     * When true, adapter position 1 rather than 0 gets the leading edge padding; the constructor
     * sets it to true.
     */
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attr, int orientation) {

        // Reads the theme's listDivider drawable, and the TypedArray is recycled straight after
        // the read.
        final TypedArray arr = context.obtainStyledAttributes(attr, new int[]{android.R.attr.listDivider});
        divider = arr.getDrawable(0);
        arr.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        // Both paddings start at the material_padding dimension, converted to whole pixels.
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    private boolean isDividerVisible(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof DividerVisible) {
            return ((DividerVisible) viewHolder).isVisible();
        }
        return defaultShowDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int top = 0;
        int bottom = 0;

        // Extra padding before the first item after the header and after the last item
        if (itemPosition == (hasHeader ? 1 : 0)) {
            top = edgePadding;
        } else if (itemPosition == count - 1) {
            bottom = edgePadding;
        }

        // Position 0 never gets a divider. With the header, a 2 px divider and 16 px paddings, a
        // visible-divider item at position 1 gets a leading offset of 2 + 16 + 16 = 34 and a
        // middle item 2 + 16 = 18. Trailing edge padding goes only to the last item, and not when
        // that item is also the first after the header, because of the else-if.
        if (itemPosition > 0 && isDividerVisible(view, parent)) {
            int offset = top + basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + offset, 0, bottom);
            } else {
                // Horizontal lists reuse top and bottom as the left and right offsets.
                outRect.set(divider.getIntrinsicWidth() + offset, 0, bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, top, 0, bottom);
            else
                outRect.set(top, 0, bottom, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            final int height = divider.getIntrinsicHeight();
            // Loops from child index 1, so the first laid-out child gets no divider painted even
            // if its holder asks for one.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds 0.5 before the int cast so a positive translation rounds to the nearest
                    // pixel and the divider follows items while they animate.
                    final int trasY = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's outer top edge, inside the leading offset
                    // that getItemOffsets reserved.
                    final int top = child.getTop() - params.topMargin +
                            trasY;
                    final int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int trasX = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin +
                            trasX;
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by ViewHolders that decide, item by item, whether a divider comes before them.
     */
    public interface DividerVisible {
        boolean isVisible();
    }
}
