/*
 * Scales the cards of a horizontal list around its centre. After every scroll step and after each
 * completed layout, scaleChildren recomputes each visible child's scale from its distance to the
 * middle of the list.
 */
package com.galtatra.ui.cardlist;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list whose items shrink with their distance from the centre: the centred card is
 * full size, cards from nine tenths of half the width away 15 % smaller.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager {

    private static final float SHRINK_AMOUNT = 0.15f;
    private static final float SHRINK_DISTANCE = 0.9f;

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scaling runs after the scroll has moved the children, so it uses their new positions;
        // the distance actually scrolled is returned unchanged.
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        scaleChildren();
    }

    private void scaleChildren() {
        float midpoint = getWidth() / 2f;
        float shrinkDistance = SHRINK_DISTANCE * midpoint;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMidpoint = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
            // Capping the distance at shrinkDistance keeps the scale between 0.85 and 1. Example:
            // a width of 1000 gives a midpoint of 500 and a shrinkDistance of 450; a child centred
            // at 725 is 225 away, so its scale is 1 - 0.15 * 225 / 450 = 0.925.
            float distance = Math.min(shrinkDistance, Math.abs(midpoint - childMidpoint));
            float scale = 1f - SHRINK_AMOUNT * distance / shrinkDistance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
