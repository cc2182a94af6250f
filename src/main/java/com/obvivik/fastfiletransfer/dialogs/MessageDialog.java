/*
 * Shows a plain message dialog. newInstance stores the title and message in the arguments bundle,
 * and createContent reads them back to fill BaseDialog's message view, the title and an OK button
 * that only dismisses. Because the text lives in the arguments, a recreated fragment shows the
 * same text.
 */
package com.obvivik.fastfiletransfer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obvivik.fastfiletransfer.R;

public class MessageDialog extends BaseDialog {

	public static final MessageDialog newInstance(String title, String message) {
		MessageDialog dialog  = new MessageDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public void createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		String title = bundle.getString("title");
		setMessage(bundle.getString("message"));
		
		setPositiveButton(getString(R.string.ok), null);

		setTitle(title);
	}
}
