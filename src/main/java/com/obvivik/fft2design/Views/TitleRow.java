/*
 * A row built from the basic_row layout whose text view shows a title in upper case, in a light
 * font loaded from the assets. setGravity aligns that title rather than the row.
 */
package com.obvivik.fft2design.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public class TitleRow extends RowLayout {

    protected final TextView titleView;

    public TitleRow(Context context, boolean showDivider, String title) {
        super(context, R.layout.basic_row, showDivider);

        titleView = findViewById(R.id.text);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        titleView.setTypeface(typeFace);
        setTitle(title);
    }

    @Override
    public void setGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    @SuppressLint("DefaultLocale")
    public void setTitle(String title) {
        // The title must not be null; upper-casing uses the device's default locale.
        title = title.toUpperCase();
        titleView.setText(title);
    }
}
