/*
 * Builds the upgrade screen and sends button taps to the hosting MainActivity's purchase flow. It
 * inflates the layout and sets the upgrade button either from a price stored in preferences or
 * from an offline message. enablePurchase and disablePurchase can be called from outside at any
 * time, but they do nothing until onCreateView has assigned the button. On landscape or short
 * screens the text lines get bullets and their headers are hidden.
 */
package com.obvivik.fastfiletransfer.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.DebugFlags;
import com.obvivik.fastfiletransfer.engine.ErrorInfo;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.engine.Purchase;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

public class UpgradeFragment extends Fragment {

	/**
	 * Null until onCreateView runs, which is why enablePurchase and disablePurchase check it and
	 * silently ignore earlier calls.
	 */
	private Button upgradeButton;
	/**
	 * Prefix shown before the price on the button, read once per view creation.
	 */
	private String priceText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.upgrade_fragment, container, false);
		upgradeButton = (Button)rootView.findViewById(R.id.upgrade);
		priceText = getString(R.string.upgrade_buy_for_just);
		
		// With the debug flag set, the stored price is shown and the button is enabled. Otherwise
		// the button shows the offline text and stays disabled until enablePurchase is called.
		if (DebugFlags.debug) {
			AppPreferences prefs = new AppPreferences(getActivity());
			String price = prefs.getString(R.string.pref_key_iap_price);
			enablePurchase(price);
		} else {
			disablePurchase(getString(R.string.purchase_offline));
		}
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled while a purchase runs so a second tap cannot start another one. The
				// callback re-enables it whatever the result.
				upgradeButton.setEnabled(false);
				// The host activity must be a MainActivity, otherwise this cast throws
				// ClassCastException.
				MainActivity ma = (MainActivity)getActivity();
				ma.launchPurchase(new IabHelper.PurchaseCallback() {

					@Override
					public void onPurchaseFinished(ErrorInfo ei, Purchase purchase) {
						upgradeButton.setEnabled(true);
						
					}
				});
			}
		});
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics( metrics );
		// Converts pixels to density-independent pixels. For example, 1920 px at density 3.0 gives
		// 640 dp, which keeps the full layout in portrait.
		float dpHeight = metrics.heightPixels/ getResources().getDisplayMetrics().density;

		// Compact layout for landscape or short screens: bulleted lines, no headers
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || dpHeight < 500) {
			TextView line1 = rootView.findViewById(R.id.line1);
			line1.setText("\u2022 "+line1.getText());
			TextView line2 = rootView.findViewById(R.id.line2);
			line2.setText("\u2022 "+line2.getText());		
			TextView line25 = rootView.findViewById(R.id.line25);
			line25.setText("\u2022 "+line25.getText());		
			TextView line3 = rootView.findViewById(R.id.line3);
			line3.setText("\u2022 "+line3.getText());		
			TextView line4 = rootView.findViewById(R.id.line4);
			line4.setText("\u2022 "+line4.getText());
			((TextView) rootView.findViewById(R.id.line1header)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.line2header)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.line25header)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.line3header)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.line4header)).setVisibility(View.GONE);
		}
		
		return rootView;

	}

	public void enablePurchase(String price) {
		if (upgradeButton != null) {
			// Joins the prefix and the price with a single space between them.
			upgradeButton.setText(priceText + " " + price);
			upgradeButton.setEnabled(true);
		}
	}

	public void disablePurchase(String string) {
		if (upgradeButton != null) {
			upgradeButton.setText(string);
			upgradeButton.setEnabled(false);
		}
		
	}
}
