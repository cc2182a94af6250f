/*
 * Measures an image view as a square, with one measured side setting both: width in portrait,
 * height in landscape. The mode is fixed in the constructor from the orientation at creation time.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    private SizeMode mode = SizeMode.Width;

    public SquareImageView(Context context) {
        super(context);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mode = SizeMode.Width;
        else
            mode = SizeMode.Height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: measured 300 by 500 in portrait becomes 300 by 300; in landscape it becomes 500
        // by 500.
        int size = 0;
        if (mode == SizeMode.Height)
            size = getMeasuredWidth();
        else
            size = getMeasuredHeight();

        setMeasuredDimension(size, size);
    }

    public enum SizeMode {Height, Width};
}
