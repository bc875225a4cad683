/*
 * A linear layout manager that treats every item as the same size, so a pixel scroll offset can be
 * turned into an item position and back. setItemSize must set that size first: scrollToOffset
 * divides by it, and getScrollOffset and getScrollRange multiply by it.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

public class MyLinearLayoutManager extends LinearLayoutManager {
    private int itemSize;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public void scrollToOffset(int offset) {
        // Example: offset 340 with itemSize 100 gives position 3 and a call with offset -40, which
        // places item 3's leading edge 40 pixels before the start. An itemSize of zero makes this
        // division throw.
        int position = (int)Math.floor(offset / this.itemSize);
        if(position < 0) {
            position = 0;
        }

        int positionOffset = position * this.itemSize;
        this.scrollToPositionWithOffset(position, positionOffset - offset);
    }

    public int getScrollOffset() {
        int offset = 0;

        try {
            View firstChild = this.getChildAt(0);
            if(firstChild != null) {
                // Example: a first child at position 3 with its leading edge at -40 and itemSize 100
                // gives 340, the inverse of scrollToOffset.
                offset = this.getPosition(firstChild) * this.itemSize - (this.getOrientation() == VERTICAL ? firstChild.getTop() : firstChild.getLeft());
            }
        } catch (Exception e) {
            // Any failure while reading the first child yields 0.
            ;
        }

        return offset;
    }

    public int getScrollRange() {
        return this.getItemCount() * this.itemSize;
    }
}
