package com.pelsavio.tmmssuite.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.LogTag;

/**
 * Fix ListView's height dynamically.
 */
public class FixHeightListView extends ListView {
    private static final String LOG_TAG = LogTag.forClass(FixHeightListView.class);

    /**
     * One height per adapter item, each including the divider; it is sized again from getCount()
     * whenever the count changes.
     */
    private int[] itemHeights = null;
    private int lastTotalHeight = 0;

    public FixHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /* Lazy evaluation and initialization of
         * view item heights, this needs to be
         * redone only when the item count changes, as all items are assumed
         * to be of the same height
         */
        if (itemHeights == null || itemHeights.length != getCount()) {
            /* Use first child's height as default value
             * for our itemHeights.
             */
            View child = getChildAt(0);
            // Nothing to measure before the first child exists; the array stays null and a later
            // draw tries again.
            if (child == null) {
                super.onDraw(canvas);
                return;
            }

            // Instantiate the itemHeights array
            itemHeights = new int[getCount()];

            // Determine default/starting height
            for (int i = 0; i < itemHeights.length; i++) {
                // Include the divider space
                itemHeights[i] = child.getHeight() + this.getDividerHeight();
            }
        }

        // Recalculate every item height, in case of dynamic height
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            itemHeights[i] = child.getHeight() + this.getDividerHeight();
        }

        // Determine and update the ListView total height
        int totalHeight = 0;
        for (int i = 0; i < itemHeights.length; i++)
            totalHeight += itemHeights[i];

        // Layout params are changed only when the total differs, because setLayoutParams requests
        // a new layout and draw.
        if (lastTotalHeight != totalHeight) {
            AppLogger.debug(LOG_TAG, "Refresh ListView height: " + totalHeight);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = totalHeight;
                setLayoutParams(params);
            }
            lastTotalHeight = totalHeight;
        }

        // Let the real onDraw do the job
        super.onDraw(canvas);

    }
}
