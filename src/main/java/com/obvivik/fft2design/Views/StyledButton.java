/*
 * A Button that draws its label in a light font loaded from the app's assets, except in the layout
 * editor, where the default font is kept.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class StyledButton extends Button {

    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            setTypeface(typeFace);
        }
    }
}
