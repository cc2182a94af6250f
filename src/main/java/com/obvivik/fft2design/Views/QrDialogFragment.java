/*
 * Shows a QR bitmap, with an optional message in its center, in a frameless dialog that closes
 * when tapped. newInstance puts both values into the fragment arguments, and onCreate reads them
 * back, so they are restored when the framework recreates the fragment. onCreateView sizes the
 * square QR view from the screen's smaller side, minus a margin and the status bar height, before
 * it sets the bitmap and the text.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obvivik.fastfiletransfer.R;

public class QrDialogFragment extends DialogFragment {
	
	private Bitmap qrBitmap;
	private String qrMessage = null;

	/**
	 * The message key is written only when a message is given; onCreate checks for that key, so a
	 * missing message leaves qrMessage null.
	 */
	static QrDialogFragment newInstance(Bitmap qrBitmap, String message) {
		QrDialogFragment frag = new QrDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("qr_code", qrBitmap);
		if (message != null) {
			args.putString("qr_message", message);
		}
		frag.setArguments(args);
		return frag;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qrBitmap = getArguments().getParcelable("qr_code");
        if (getArguments().containsKey("qr_message")) {
        	qrMessage = getArguments().getString("qr_message");
        }
        setStyle(STYLE_NO_FRAME, R.style.StyledDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width, height;
		// getSize is used on API 13 and newer; older devices fall back to the separate width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point putSize = new Point();
			display.getSize(putSize);
			width = putSize.x;
			height = putSize.y;
		} else {
			height = display.getHeight();
			width = display.getWidth();
		}
    	
    	// Calculate square side as (screen size - padding)
		float size = Math.min(width, height);
		// Example: on a 1080x1920 screen with a 32px margin the square starts at 1048px.
		size -= getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin);
		int side = (int) size;
    	
		// Remove the height of the notification bar
        Rect rectangle= new Rect();
		Window window= getActivity().getWindow();
		// The top of the visible display frame gives the status bar height.
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight= rectangle.top;
    	// In landscape the status bar height is removed twice, because the square is limited by
    	// the shorter vertical side. Continuing the example, a 63px bar leaves 985px in portrait.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			side -= 2*statusBarHeight;
    	} else {
    		side -= statusBarHeight;
    	}

		View view = inflater.inflate(R.layout.qr_dialog, container, false);
		QRView qrView = view.findViewById(R.id.qr_view);
		qrView.setLayoutParams(new LinearLayout.LayoutParams(side, side));
		// A tap anywhere on the dialog's root view closes it.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		qrView.setBitmap(qrBitmap);
		qrView.setCenterText(qrMessage);

        return view;
    }
}
