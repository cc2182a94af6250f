package com.obvivik.fft2design.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

/**
 * Row base class: inflates a layout as child 0, can append a separator below it, and draws a
 * reveal overlay over child 0's area while animating.
 */
public class RowLayout extends LinearLayout{

	private static final int overlayColor = Color.parseColor("#e0e0e0");

	/**
	 * Starting below zero keeps onDraw from drawing any overlay until a reveal animation sets a
	 * positive value.
	 */
	private float animationProgress = -0.1f;
	private Paint paint;

	public RowLayout(Context context, int layoutId, boolean border) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		// Remove the background - this will set it to the default.
		setBackgroundDrawable(null);
		// Without a background a view group skips onDraw, which paints the reveal overlay.
		setWillNotDraw(false);

		Resources res = context.getResources();

		int padding = (int)res.getDimension(R.dimen.inner_border);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflation comes before the separator is added, so the inflated root stays child 0, which
		// gets the padding here and is the area onDraw clips to.
		inflater.inflate(layoutId, this, true);
		getChildAt(0).setPadding(padding, padding, padding, padding);
		
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if (border) {
			SeparatorView separator = new SeparatorView(context);
			addView(separator);
		}

		paint = new Paint();
		paint.setColor(overlayColor);
		paint.setStyle(Paint.Style.FILL);
	}
	
	private void setFont(ViewGroup group) {
		int count = group.getChildCount();
		View v;
		for(int i = 0; i < count; i++) {
			v = group.getChildAt(i);
			if(v instanceof TextView) {
				Typeface font = Typeface.createFromAsset(
						getContext().getAssets(), "Roboto-Light.ttf");
				((TextView)v).setTypeface(font);
			} else if(v instanceof ViewGroup)
				setFont((ViewGroup)v);
		}
	}
	
	public void startRevealAnimation() {
		// ObjectAnimator needs API 11; on older versions no reveal runs and the progress stays
		// negative, so no overlay is drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Just use ObjectAnimator :)
			ObjectAnimator reveal = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 1f);
			reveal.setInterpolator(new DecelerateInterpolator());
			reveal.setDuration(2000);
			reveal.start();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float w = canvas.getWidth();
		float h = canvas.getHeight();
		
		// No need to draw anything if we're not animating yet
		if (animationProgress <= 0) {
			return;
		}
		
		// Clip our drawing to the area of the main child view
		View mainView = getChildAt(0);
		

		if (mainView != null) {
			int mainViewLeft = mainView.getLeft();
			int mainViewTop = mainView.getTop();
			int mainViewRight = mainView.getLeft()+mainView.getWidth();
			int mainViewBottom = mainView.getTop()+mainView.getHeight();

			// Clipping keeps the overlay off the separator and any other child.
			canvas.clipRect(new Rect(mainViewLeft, mainViewTop, mainViewRight, mainViewBottom));
		} else {
			return;
		}

		if (animationProgress <= 0.3f) {

			// Scale the first 30 percent of the progress to 0..1
			float fraction = animationProgress * (1f/0.3f);
			// The radius grows from 10 at fraction 0 to half the diagonal plus 1.1, so the circle
			// covers the corners. For example, 200x100 gives sqrt(100²+50²) ≈ 111.8, so the radius
			// ends near 112.9.
			float radius = 10f+((float)Math.sqrt(Math.pow(w/2,2)+
					Math.pow(h/2,2))+1.1f-10f)*(fraction);

			// First draw a circle slighlty lighter circle in the center
			paint.setAlpha(50);
			canvas.drawCircle(w/2f, h/2f, radius, paint);

			// Now draw the filled background
			int bgAlpha = (int)(50f*fraction);
			paint.setAlpha(bgAlpha);
			canvas.drawRect(0, 0, w, h, paint);

		} else {

			// Just draw the background, without a transparent rectangle
			int bgAlpha = (int)(100f*Math.max(0f,1f-(1f/0.7f)*(animationProgress-0.3f)));
			paint.setAlpha(bgAlpha);
			canvas.drawRect(0, 0, w, h, paint);

		}
	}

	/**
	 * Called by the animator; invalidate() makes each new value redraw.
	 */
	public void setAnimationProgress(float progress) {
		animationProgress = progress;
		invalidate();
	}

}
