/*
 * Shows a transfer's progress as a bar plus "completed / total" size labels, built on a layout
 * that RowLayout inflates. The setters share the progress fraction and total byte count, and each
 * one redraws the bar and both labels from the pair.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;

public class ProgressRow extends RowLayout {

	/**
	 * Progress is a fraction, not a percentage. It is capped at 1 but not floored, so a negative
	 * value goes through unchanged.
	 */
	private float progress = 0;
	private long total = 0;
	
	private final BetterProgressBar progressBar;
	private final TextView completedView;
	private final TextView totalView;
		
	public ProgressRow(Context context, boolean border) {
		this(context, border, 0f, 0);
	}

	
	public ProgressRow(Context context, boolean border, float progress, long total) {
		super(context, R.layout.progress_row, border);
		
		progressBar = findViewById(R.id.progress);
		completedView = findViewById(R.id.progress_completed);
		totalView = findViewById(R.id.progress_total);
		setTotal(total);
		// setTotal runs first while progress is still 0, so its labels are overwritten when
		// setProgress then applies the real fraction.
		setProgress(progress);
		setIndeterminate(false);
	}
	
	private String formatSize(long size) {
		return FormatUtils.formatSize(size);
	}
	
	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);		
	}

	public void setProgress(float progress) {
		setIndeterminate(false);
		// Example: progress 0.25 with total 4096 gives a completed size of 1024 bytes and a bar
		// value of 25; a value of 1.5 is treated as 1.
		this.progress = Math.min(progress, 1.0f);
		
		String completedText = formatSize((long)(this.progress*this.total));
		String totalText = formatSize(this.total);
		
		progressBar.setProgress((int)(this.progress*100));
		completedView.setText(completedText);
		totalView.setText(totalText);
	}

	/**
	 * Unlike setProgress, this leaves the indeterminate state unchanged.
	 */
	public void setTotal(long total) {
		this.total = total;
		
		String completedText = formatSize((long)(this.progress*this.total));
		String totalText = formatSize(this.total);
		
		progressBar.setProgress((int)(this.progress*100));
		completedView.setText(completedText);
		totalView.setText(totalText);
	}
	
}
