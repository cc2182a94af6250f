package com.obvivik.fastfiletransfer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that is always as high as it is wide.
 */

public class SquareFrameLayout extends FrameLayout {

    /**
     * Shorter constructors delegate with defStyle 0.
     */
    public SquareFrameLayout(Context context) {
        this(context, null, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    // since API 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareFrameLayout(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure normally first, then measure again with the measured
        // width as both exact width and exact height, so the layout is square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is always replaced by the measured width, e.g. a 320 px wide measure gives
        // 320x320 even where the height spec allowed less.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(),MeasureSpec.EXACTLY)
        );
    }

}
