/*
 * Asks for a name and a password of at least eight characters, and passes both to a
 * CredentialsListener when OK is pressed. Two text watchers keep OK enabled only while both fields
 * meet that rule. A Generate button fills in a random password. The dialog cannot be cancelled,
 * and the typed values survive recreation through the saved instance state.
 */
package com.obvivik.fastfiletransfer.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.ContextProvider;

public class WelcomeDialog extends BaseDialog {


	private EditText nameInput;
	private EditText passwordInput;
	private TextView messageView;
	private Button generateButton;
	/**
	 * Not kept in the instance state; show() attaches it again to a dialog it finds by tag.
	 */
	private CredentialsListener listener;

	/**
	 * If a dialog with this tag already exists, only its listener is replaced, so this path never
	 * shows a second one.
	 */
	public static final void show(FragmentManager fm, CredentialsListener l) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("WelcomeDialog");
		if (prev == null) {
			WelcomeDialog wd = new WelcomeDialog();
			wd.setListener(l);
			wd.show(ft, "WelcomeDialog");
		} else {
			((WelcomeDialog)prev).setListener(l);
		}
	}
	

	public void setListener(CredentialsListener l) {
		this.listener = l;
	}

	public interface CredentialsListener {
		void onCredentials(String name, String password);
	}

	@Override
	public void createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.welcome_dialog, container, false);

		nameInput = rootView.findViewById(R.id.name);	
		passwordInput = rootView.findViewById(R.id.password);	
		messageView = rootView.findViewById(R.id.message);	
		generateButton = rootView.findViewById(R.id.generate);

		// OK is enabled only with a non-empty name and a password of at least 8 characters
		passwordInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) {
				if (nameInput.getText().length() > 0 && s.length() >= 8) {
					getPositiveButton().setEnabled(true);
				} else {
					getPositiveButton().setEnabled(false);
				}
			}
		});
		// Mirrors the password watcher, because each watcher fires only for edits to its own
		// field.
		nameInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) {
				if (s.length() > 0 && passwordInput.getText().length() >= 8) {
					getPositiveButton().setEnabled(true);
				} else {
					getPositiveButton().setEnabled(false);
				}
			}
		});


		setNeutralButton(getString(R.string.welcome_dialog_generate), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the text fires the password watcher, which checks the rule again and may
				// enable OK.
				passwordInput.setText(ContextProvider.randomString(8));
			}
		});

		setContentView(rootView);

		// BaseDialog dismisses the dialog before this runs, so the listener is called while the
		// dialog is already closing.
		setPositiveButton(getString(R.string.ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCredentials(nameInput.getText().toString(), passwordInput.getText().toString());
				}
			}
		});

		// Starts disabled because both fields are empty. Restoring text below fires the watchers,
		// which enable OK again if the restored values pass.
		getPositiveButton().setEnabled(false);
		setTitle(getString(R.string.welcome_dialog_title));

		// Back presses and outside taps are ignored, so OK is the only button here that closes the
		// dialog.
		setCancelable(false);

		if (savedInstanceState != null) {
			nameInput.setText(savedInstanceState.getString("name"));
			passwordInput.setText(savedInstanceState.getString("pw"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys that createContent reads back on recreation.
		outState.putString("name", nameInput.getText().toString());
		outState.putString("pw", passwordInput.getText().toString());
	}
}
