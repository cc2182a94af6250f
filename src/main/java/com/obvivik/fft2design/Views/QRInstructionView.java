/*
 * Builds a row that shows a QR code bitmap next to an instruction whose first character is drawn
 * as a round badge, plus token text, an optional check mark and, in the fullscreen layout, an NFC
 * label. The constructor inflates one of two layouts through RowLayout, finds the child views,
 * then passes the bitmap and instruction through setBitmap and setInstruction, so qrBitmap is set
 * before a tap can open the dialog. In fullscreen portrait, onMeasure records the height the
 * content wants and onSizeChanged compares it with the height granted, shrinking the QR code with
 * side margins when space runs short.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fft2design.CircleBadgeSpan;

public class QRInstructionView extends RowLayout {
    private final CheckMarkView doneView;
    private final QRView qrView;
    private final TextView instructionView;
    private final TokenView tokenView;
    /**
     * Found only in the fullscreen layout and null otherwise, so setNfcViewVisible does nothing
     * for normal rows.
     */
    private TextView nfcView = null;
    /**
     * Height the content takes when height is unlimited; each onMeasure writes it and
     * onSizeChanged reads it.
     */
    private int desiredHeight;
    private boolean isFullscreen = false;
    /**
     * Kept so showDialog can hand the same bitmap to the enlarged dialog.
     */
    private Bitmap qrBitmap;

    public QRInstructionView(Context context, boolean includeBackground, Bitmap qrBitmap, String instruction, boolean isFullscreen) {
        super(context, isFullscreen ? R.layout.qr_instruction_row_fullscreen : R.layout.qr_instruction_row, includeBackground);

        this.isFullscreen = isFullscreen;

        // fill to width
        if (isFullscreen && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        qrView = findViewById(R.id.qr);
        instructionView = findViewById(R.id.instruction);
        tokenView = findViewById(R.id.tokens);

        if (isFullscreen)
            nfcView = findViewById(R.id.nfc);

        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        tokenView.setTypeface(typefaceLight);
        instructionView.setTypeface(typefaceLight);

        // May be null when the inflated layout has no done view, which setDoneChecked checks for.
        doneView = findViewById(R.id.done);
        if (doneView != null)
            doneView.setColor(getContext().getResources().getColor(R.color.accent_color_dark));

        qrView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enlarged dialog opens only while the QR view shows no center text.
                if (qrView.getCenterText() == null || qrView.getCenterText().length() == 0) {
                    showDialog();
                }
            }
        });

        qrView.setBackgroundResource(R.drawable.drop_shadow_drawable);
        if (isFullscreen)
            setBackgroundResource(R.drawable.layer_effect);
        setBitmap(qrBitmap);
        setInstruction(instruction);
    }

    private void showDialog() {
        // The cast requires the context to be a FragmentActivity, or a tap throws
        // ClassCastException.
        FragmentTransaction ft = ((FragmentActivity)getContext()).getSupportFragmentManager().beginTransaction();
        // Any fragment already shown under the "dialog" tag is removed in the same transaction, so
        // a repeated tap replaces it rather than stacking a second one.
        Fragment prev = ((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // With the transaction on the back stack, pressing back reverses it and closes the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        QrDialogFragment.newInstance(qrBitmap, null).show(ft, "dialog");
    }

    /**
     * True plays the check animation and passes the listener through; false resets the mark.
     */
    public void setDoneChecked(boolean checked, CheckMarkView.OnAnimationEndListener listener) {
        if (doneView != null) {
            if (checked) {
                doneView.animate(listener);
            } else {
                doneView.reset();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The first pass lifts the height limit so the measured height is what the content would
        // like; the mask strips the state bits.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
        int desiredMeasureHeight = getMeasuredHeight() & View.MEASURED_SIZE_MASK;

        // The second pass with the parent's real spec must run last, because its result is the
        // measured size the parent sees.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // save desired height
        desiredHeight = desiredMeasureHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Margins are recalculated only for fullscreen rows outside landscape.
        if (isFullscreen && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // recalculate qr code margin
            int newHeight = getMeasuredHeight() & View.MEASURED_SIZE_MASK;
            final int currentQrSize = qrView.getMeasuredHeight() & View.MEASURED_SIZE_MASK;

            if (newHeight < desiredHeight) {

                final ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) qrView.getLayoutParams());

                int otherContentHeight = desiredHeight - currentQrSize;
                // If the other content alone exceeds the new height, qrSpace stays 0, so qrShrink
                // equals the whole QR size and each margin is half of it.
                int qrSpace = Math.max(0, newHeight - otherContentHeight);
                // Example: newHeight 800, desired 1000, QR 600. The rest wants 400, the QR code
                // gets 400, qrShrink is 200, and each side margin is 100.
                int qrShrink = currentQrSize - qrSpace;
                final int horizontalMargin = (int)((float)qrShrink / 2.0F);

                layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);

                // The new margins are applied 100 ms later rather than inside the size change
                // callback.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        qrView.setLayoutParams(layoutParams);
                    }
                }, 100);
            }
        }
    }

    public void setBitmap(Bitmap qrBitmap) {
        this.qrBitmap = qrBitmap;
        qrView.setBitmap(qrBitmap);
    }

    public void setInstruction(String instruction) {
        SpannableString s = new SpannableString(instruction);
        // The badge span covers only index 0 to 1, so the instruction needs at least one character
        // or setSpan throws.
        s.setSpan(new CircleBadgeSpan(getContext().getResources().getColor(R.color.token_background_color), getContext().getResources().getColor(R.color.token_font_color)), 0, 1, 0);
        instructionView.setText(s);
    }

    public void setNfcViewVisible(boolean visible) {
        if (nfcView != null) {
            // INVISIBLE keeps the label's space, so hiding it does not move the other views.
            if (visible)
                nfcView.setVisibility(TextView.VISIBLE);
            else
                nfcView.setVisibility(TextView.INVISIBLE);
        }
    }

    public void setQRCenterText(String text) {
        qrView.setCenterText(text);
    }

    public void setToken1(TokenView.Token token) {
        tokenView.setToken1(token);
    }

    public void setToken2(TokenView.Token token) {
        tokenView.setToken2(token);
    }
}
