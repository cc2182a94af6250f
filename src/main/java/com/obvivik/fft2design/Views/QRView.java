/*
 * Shows an image, such as a QR code, in a square frame with an optional text panel laid over it.
 * onMeasure picks the square's side from the orientation read once at construction: the measured
 * height in landscape and the measured width otherwise. setBitmap and setDrawable fill the image,
 * and setCenterText shows or hides the overlay.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public class QRView extends FrameLayout {

    private SquareImageView qrImage;
    private TextView centerText;
    /**
     * Height makes the side follow the measured width, and Width makes it follow the measured
     * height.
     */
    private Orientation orientation = Orientation.Width;

    public QRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Orientation.Width;
        } else {
            orientation = Orientation.Height;
        }
        centerText = new AutoSizeTextView(getContext());
        qrImage = new SquareImageView(getContext());
        // Added before the text, so the text panel is drawn over the image.
        addView(qrImage);

        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        centerText.setTextSize(getResources().getDimension(R.dimen.instruction_font_size));
        // Nearly opaque white behind the text hides most of the image under the panel.
        centerText.setBackgroundColor(Color.parseColor("#F0FFFFFF"));
        centerText.setGravity(Gravity.CENTER);
        addView(centerText, textParams);

        // Stays hidden until setCenterText gets a non-empty message.
        centerText.setVisibility(View.GONE);
    }

    public String getCenterText() {
        return centerText.getText().toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isInEditMode())
        {
            // In the layout editor the side always follows the measured width.
            int side = getMeasuredWidth();
            setMeasuredDimension(side, side);
        }
        else {
            int measurement;
            if (orientation == Orientation.Height)
                measurement = getMeasuredWidth();
            else
                measurement = getMeasuredHeight();
            setMeasuredDimension(measurement, measurement);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the previous image stays.
        if (bitmap != null) {
            ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(getContext().getResources(), bitmap);
            drawable.setAntiAlias(false);
            qrImage.setImageDrawable(drawable);
        }
    }

    public void setCenterText(String message) {
        if (message == null || message.length() == 0) {
            centerText.setVisibility(View.GONE);
        }
        else {
            centerText.setVisibility(View.VISIBLE);
            // A space is added on each side of the message, and getCenterText returns it with
            // those spaces.
            centerText.setText(" " + message + " ");
        }
    }

    public void setDrawable(Drawable drawable) {
        qrImage.setImageDrawable(drawable);
    }

    public enum Orientation {Height, Width}
}
