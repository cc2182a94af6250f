/*
 * Base for the app's styled dialogs. It inflates a shared frame with a title, a message area, a
 * content area and three buttons. It then calls the subclass's createContent with the content
 * container as parent. Subclasses fill the frame through the setters, which only work from
 * createContent onward because onCreateView assigns the view fields just before that call.
 */
package com.obvivik.fastfiletransfer.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;

public abstract class BaseDialog extends AppCompatDialogFragment {

	private View contentView;
	private FrameLayout titleContainer;
	private Button negativeButton;
	private Button positiveButton;
	private Button neutralButton;
	private FrameLayout contentContainer;
	private ScrollView messageContainer;
	private TextView titleView;
	private TextView messageView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the platform title bar; the layout's own title view shows the title instead.
		setStyle(STYLE_NO_TITLE, R.style.FFTDialogStyle);
	}

	public abstract void createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.styled_dialog, container, false);
		titleContainer = contentView.findViewById(R.id.title_container);
		negativeButton = contentView.findViewById(R.id.negative_button);
		positiveButton = contentView.findViewById(R.id.positive_button);
		neutralButton = contentView.findViewById(R.id.neutral_button);
		contentContainer = contentView.findViewById(R.id.content_container);
		messageView = contentView.findViewById(R.id.message);
		messageContainer = contentView.findViewById(R.id.message_container);
		titleView = contentView.findViewById(R.id.title);

		// The subclass hook runs after every view field is set, so setter calls made inside it
		// find the views.
		createContent(inflater, contentContainer, savedInstanceState);

		return contentView;
	}

	// Dismisses the dialog first, then forwards the click
	public void setPositiveButton(String string, final View.OnClickListener clickListener) {
		positiveButton.setText(string);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
	}

	// A null view shows the message container instead
	public void setContentView(View view) {
		// Clears the content area first, so a second call replaces the earlier view instead of
		// stacking on it.
		contentContainer.removeAllViews();
		if (view != null) {
			contentContainer.addView(view);
		} else {
			contentContainer.addView(messageContainer);
		}
	}
	public void setTitle(String title) {
		// The title must not be null. It is shown uppercased in the default locale.
		titleView.setText(title.toUpperCase());
	}

	public void setNeutralButton(String string, View.OnClickListener clickListener) {
		// The neutral button becomes visible only once this is called, and its listener does not
		// dismiss the dialog.
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(string);
		neutralButton.setOnClickListener(clickListener);
	}
	
	public void setMessage(String string) {
		if (messageView != null) {
			messageView.setText(string);
		}
	}

	/**
	 * Lets subclasses enable or disable OK after setPositiveButton has run.
	 */
	public Button getPositiveButton() {
		return positiveButton;
	}
}
