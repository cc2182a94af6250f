/*
 * Builds a header row on top of RowLayout, whose constructor inflates the header layout into this
 * row before the fields here are looked up. The title's parent is tinted with the dark accent
 * color, the title gets a light font loaded from assets, and setActionClickListener makes the
 * action button visible and attaches its listener.
 */
package com.obvivik.fft2design.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public class HeaderRow extends RowLayout {

	private final TextView titleView;
	private final ImageButton actionButton;

	public HeaderRow(Context context, boolean border, String title) {
		super(context, R.layout.header_row, border);
		
		titleView = findViewById(R.id.header);
		((View)titleView.getParent()).setBackgroundColor(
				getResources().getColor(R.color.accent_color_dark));
				
		actionButton = findViewById(R.id.header_button);
		
		Typeface font = Typeface.createFromAsset(
				context.getAssets(), "Roboto-Light.ttf");
		
		titleView.setTypeface(font);

		setTitle(title);
	}
	
	public void setActionClickListener(View.OnClickListener onClickListener) {
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(onClickListener);
	}

	@SuppressLint("DefaultLocale")
	public void setTitle(String title) {
		// Upper-casing uses the default locale; a null title throws here, including from the
		// constructor.
		title = title.toUpperCase();
		titleView.setText(title);
	}

}
