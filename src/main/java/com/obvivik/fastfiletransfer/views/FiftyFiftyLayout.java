/*
 * Vertical layout that splits its height between exactly two children. After LinearLayout measures
 * normally, each child is measured again with the parent's width spec and an exact half of the
 * measured height; any other child count throws. Example: a measured height of 901 gives each
 * child 450, and the leftover pixel stays unused.
 */
package com.obvivik.fastfiletransfer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that measures each of its two children with half of its own height.
 */

public class FiftyFiftyLayout extends LinearLayout {

    public FiftyFiftyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int halfHeight = this.getMeasuredHeight()/2;
        int halfHeightSpec = MeasureSpec.makeMeasureSpec(halfHeight,MeasureSpec.EXACTLY);

        if(this.getChildCount()==2){
            this.getChildAt(0).measure(widthMeasureSpec, halfHeightSpec);
            this.getChildAt(1).measure(widthMeasureSpec, halfHeightSpec);
        }
        else{ //should really not happen!
            throw new IllegalStateException("A FiftyFiftlyLayout must have exactly two children.");
        }
    }
}
