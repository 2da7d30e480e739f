/*
 * Pads each RecyclerView item by the given pixel offset on every side, plus 10 dp more on left and
 * right.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemOffsetDecoration2 extends RecyclerView.ItemDecoration {

    private int mItemOffset;
    private Context cnt;

    public ItemOffsetDecoration2(int itemOffset, Context cc) {
        mItemOffset = itemOffset;
        cnt = cc;
    }

    /**
     * Reads the offset from a dimension resource, already converted to pixels.
     */
    public ItemOffsetDecoration2(Context context, int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId), context);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, cast to 15.
     */
    public int DToPix(float dips)
    {
        return (int) (dips * cnt.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Example: offset 8 px at density 2.0 gives left and right 8 + 20 = 28 px, top and bottom
        // 8 px.
        outRect.set(mItemOffset + DToPix(10), mItemOffset, mItemOffset + DToPix(10), mItemOffset);
    }
}
