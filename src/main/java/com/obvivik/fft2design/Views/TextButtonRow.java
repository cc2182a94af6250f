/*
 * Builds a row from text_button_row holding a text view and a button. The constructor fills both
 * from its arguments, and the setters pass text, title, gravity and click listener to those
 * children.
 */
package com.obvivik.fft2design.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

/**
 * A row with one button
 */
public class TextButtonRow extends RowLayout {
    private final Button button;
    private final TextView textView;

    public TextButtonRow(Context context, boolean includeBackground, String text, String buttonTitle) {
        super(context, R.layout.text_button_row, includeBackground);

        button = findViewById(R.id.button);
        textView = findViewById(R.id.text);

        setButtonTitle(buttonTitle);
        setText(text);
    }

    /**
     * Exposes the button so callers can change it beyond what these setters offer.
     */
    public Button getButton() {
        return button;
    }

    /**
     * Gravity goes to the button's own content, not to this row's children.
     */
    @Override
    public void setGravity(int position) {
        button.setGravity(position);
    }

    @SuppressLint("DefaultLocale")
    public void setButtonTitle(String buttonTitle) {
        button.setText(buttonTitle);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        button.setOnClickListener(clickListener);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
