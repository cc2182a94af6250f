/*
 * Draws a full-width horizontal line, its height taken from the separator_height dimension, for
 * use between rows in a LinearLayout.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvivik.fastfiletransfer.R;

public class SeparatorView extends View {
    public SeparatorView(Context context) {
        super(context);

        // getDimension returns pixels as a float; the cast drops the fraction.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.separator_height)));
        setBackgroundResource(R.color.line_color);
    }
}
