package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Even spacing around the cells of a grid, given in dp.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float dp) {
        // Converted to pixels once and halved, and the cast drops the fraction. For example, 8dp
        // at density 2 gives 16px, so 8px per side.
        halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half on each side of a cell makes one full gap between neighbours.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
