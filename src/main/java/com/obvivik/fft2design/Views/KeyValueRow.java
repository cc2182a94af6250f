/*
 * Shows a key and a value in two text views from a layout that RowLayout inflates first. The
 * constructor finds both views and fills them through the setters, which can be called again at
 * any time.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public class KeyValueRow extends RowLayout {

	private final TextView keyView;
	private final TextView valueView;

	public KeyValueRow(Context context, boolean border, String key, String value) {
		super(context, R.layout.key_value_row, border);

		keyView = findViewById(R.id.key);
		
		valueView = findViewById(R.id.value);
		
		setKey(key);
		setValue(value);
	}

	public void setKey(String key) {
		keyView.setText(key);
	}
	
	public void setValue(String value) {
		valueView.setText(value);
	}

}
