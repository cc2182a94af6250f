/*
 * Shows a single centered line of upper-case text in a row that RowLayout inflates. The
 * constructor applies a light font from assets before it sets the text, and the click listener
 * goes on the whole row rather than on the text view.
 */
package com.obvivik.fft2design.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public class TextRow extends RowLayout {

	private final TextView textView;

	public TextRow(Context context, boolean border) {
		// Without text, the row shows the placeholder "Empty", which setText then upper-cases.
		this(context, border, "Empty");
	}		

	public TextRow(Context context, boolean border, String text) {
		super(context, R.layout.centered_text_row,
				border);

		textView = findViewById(R.id.text);

		Typeface font = Typeface.createFromAsset(
				context.getAssets(), "Roboto-Light.ttf");
		
		textView.setTypeface(font);
		
		setText(text);
	}

	public void setClickListener(View.OnClickListener onClickListener) {
		this.setOnClickListener(onClickListener);
	}

	@SuppressLint("DefaultLocale")
	public void setText(String text) {
		// Upper-casing uses the default locale; a null text throws here.
		textView.setText(text.toUpperCase());
	}

}
