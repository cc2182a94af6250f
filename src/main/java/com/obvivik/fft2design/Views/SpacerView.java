/*
 * Makes a blank view with no background that fixes its own layout parameters: the full width of
 * its parent, and a height equal to the section gap dimension cut down to whole pixels.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.obvivik.fastfiletransfer.R;

public class SpacerView extends View {

	public SpacerView(Context context) {
		super(context);

		// Remove the background - this will set it to the default.
		setBackgroundDrawable(null);

		Resources res = context.getResources();
		int spaceHeight = (int)res.getDimension(R.dimen.section_gap);
		
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
	}
	
}
