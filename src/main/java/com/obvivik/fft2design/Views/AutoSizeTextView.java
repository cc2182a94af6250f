package com.obvivik.fft2design.Views;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shrinks its font until the text fits on one line within the available width.
 */
public class AutoSizeTextView extends TextView {

	// Attributes
	private Paint paint;
	private float originalTextSize;

	public AutoSizeTextView(Context context) {
		super(context);
		initPaint();
	}

	// Copies the current paint and remembers the initial text size
	private void initPaint() {
		paint = new Paint();
		paint.set(this.getPaint());
		originalTextSize = this.getTextSize();
	}

	private void autoSizeText(String text, int width) {

		// Before layout the width is 0, so calls made during construction return here before paint
		// has been set up.
		if (width <= 0) {
			return;
		}
		if ((text == null) || (text.length() == 0)) {
			return;
		}

		int targetWidth = width - this.getPaddingLeft()
				- this.getPaddingRight();
		if (targetWidth <= 2) {
			return;
		}

		paint.set(this.getPaint());
		paint.setTextSize(originalTextSize);
		if (paint.measureText(text) <= targetWidth) {
			// If we already fit in the view, just exit
			setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
			return;
		}

		// Binary search between the original size and 2 until it fits nicely
		float minSize = 2;
		float maxSize = originalTextSize;

		while ((maxSize - minSize) > 0.5f) {
			float size = (maxSize + minSize) / 2;
			paint.setTextSize(size);
			if (paint.measureText(text) >= targetWidth) {
				maxSize = size;
			} else {
				minSize = size;
			}
		}
		// The two-argument setTextSize is not overridden, so shrinking never overwrites
		// originalTextSize.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();

		autoSizeText(getText().toString(), width);

		// Re-set the dimensions.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldwidth,
			int oldheight) {
		if ((width != oldwidth) || (height != oldheight)) {
			autoSizeText(getText().toString(), width);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		autoSizeText(text.toString(), this.getWidth());
	}

	@Override
	public void setTextSize(float size) {
		// This changes the text size
		super.setTextSize(size);

		// Set the size of the desired text (in pixels).
		originalTextSize = getTextSize();

		// Go make sure it's ok with the width.
		autoSizeText(getText().toString(), this.getWidth());
	}
}
