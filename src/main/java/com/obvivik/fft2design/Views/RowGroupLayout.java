/*
 * Creates a vertical LinearLayout that stacks rows at full width and wrapped height, optionally on
 * the layer_effect background; clipping is off so children may draw outside their bounds.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.widget.LinearLayout;

import com.obvivik.fastfiletransfer.R;

/**
 * A vertically arranged list of rows
 */
public class RowGroupLayout extends LinearLayout {

    public RowGroupLayout(Context context) {
        // Without the flag the background is included.
        this(context, true);
    }

    public RowGroupLayout(Context context, boolean includeBackground) {
        super(context);

        setClipChildren(false);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        if (includeBackground)
            setBackgroundResource(R.drawable.layer_effect);

        setContentDescription("RowGroup");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
