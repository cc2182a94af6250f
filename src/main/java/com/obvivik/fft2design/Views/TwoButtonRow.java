/*
 * Builds a row from two_button_row holding two buttons, each with its own title, click listener
 * and enabled setter. The constructor only looks the buttons up, so titles and listeners stay
 * unset until these setters are called.
 */
package com.obvivik.fft2design.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.obvivik.fastfiletransfer.R;

/**
 * A row with two buttons
 */
public class TwoButtonRow extends RowLayout {
    /**
     * Numbered 1 and 2 to match the button1 and button2 ids in the layout.
     */
    private Button button1, button2;

    public TwoButtonRow(Context context, boolean includeBackground) {
        super(context, R.layout.two_button_row, includeBackground);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
    }

    @SuppressLint("DefaultLocale")
    public void setTitle1(String title1) {
        button1.setText(title1);
    }

    @SuppressLint("DefaultLocale")
    public void setTitle2(String title2) {
        button2.setText(title2);
    }

    public void setClickListener1(View.OnClickListener clickListener1) {
        button1.setOnClickListener(clickListener1);
    }

    public void setClickListener2(View.OnClickListener clickListener2) {
        button2.setOnClickListener(clickListener2);
    }

    /**
     * A disabled button does not deliver clicks to the listener set through setClickListener1.
     */
    public void setEnabled1(boolean enabled) {
        button1.setEnabled(enabled);
    }

    public void setEnabled2(boolean enabled) {
        button2.setEnabled(enabled);
    }
}
