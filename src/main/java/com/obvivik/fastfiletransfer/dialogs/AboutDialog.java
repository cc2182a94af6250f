/*
 * Shows the about box: a web view filled once a background task has read the raw HTML resource and
 * replaced its placeholders with localized strings. The task starts in onActivityCreated, after
 * createContent has built the web view and progress bar through BaseDialog. onDestroy cancels the
 * task if it is still pending. Link taps in the page are not loaded; they are routed by substring
 * to the contact, translation mail or rating actions.
 */
package com.obvivik.fastfiletransfer.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AppInfo;
import com.obvivik.fastfiletransfer.engine.Links;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends BaseDialog {

	public static AboutDialog newInstance() {
		return new AboutDialog();
	}

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Non-null while loading and cleared once the page is shown, so onDestroy only cancels a task
	 * that has not finished.
	 */
	private AsyncTask<Void, Void, String> loadTask;

	private void loadAboutText() {
		loadTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Reads the whole resource line by line and appends the newline that readLine
				// strips.
				Resources resources = getActivity().getResources();
				InputStream inputStream = resources.openRawResource(R.raw.about);

				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder total = new StringBuilder();
				String line;
				// If an IOException occurs, the loop stops and the text read so far is still
				// processed and returned.
				try {
					while ((line = bufferedReader.readLine()) != null) {
						total.append(line).append('\n');
					}
					bufferedReader.close();
				} catch (IOException e) {
				}

				String s = total.toString();

				// Each %name% placeholder is swapped for a string resource. The licenses title
				// also gets the cookie notice in front, followed by two HTML line breaks.
				s = s.replace("%contact%", getString(R.string.about_contact));
				s = s.replace("%rate%", getString(R.string.about_rate));
				s = s.replace("%sentence%", getString(R.string.about_sentence));
				s = s.replace("%licensestitle%", getString(R.string.cookie_notice) + "<br><br>" + getString(R.string.about_license_title));
				s = s.replace("%translate%", getString(R.string.about_translate));

				return s;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				// Skips the view updates when getActivity() is null or the task was cancelled. In that case
				// loadTask keeps its reference.
				if (getActivity() == null || isCancelled()) {
					return;
				}
				progressBar.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
				// Loads the filled HTML as UTF-8 text with no base URL and no history URL.
				webView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
				loadTask = null;
			}

		};
		loadTask.execute();
	}

	public static void show(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		// Any dialog already shown under this tag is removed in the same transaction, so only one
		// about box is open. The transaction is also put on the back stack.
		Fragment prev = fm.findFragmentByTag("com.obvivik.fastfiletransfer.dialogs.AboutDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		AboutDialog aboutDialog = AboutDialog.newInstance();
		aboutDialog.show(ft, "com.obvivik.fastfiletransfer.dialogs.AboutDialog");
	}

	@Override
	public void createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(AppInfo.getAppTitle(getActivity()));

		// With a null listener, OK only dismisses, because BaseDialog dismisses before forwarding
		// the click.
		setPositiveButton(getString(R.string.ok), null);

		View rootView = inflater.inflate(R.layout.about_dialog, container, false);

		progressBar = rootView.findViewById(R.id.about_indeterminate_progress);
		webView = rootView.findViewById(R.id.about_web_view);
		webView.setWebViewClient(new WebViewClient() {
			// Returning true for every URL stops the web view from navigating. The checks run in
			// the order contact, translate, rate, and the first match wins; any other link does
			// nothing.
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if (url.contains("contact")) {
					Links.openContact(getActivity());
				} else if (url.contains("translate")) {
					// Opens a mail composer with a prefilled subject and body. If no app can
					// handle it, a short error toast is shown.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:developer@mail.example?subject=Translate FFT&body=I want to help translate this app to"));
					try {
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException anfe) {
						Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				} else if (url.contains("rate")) {
					Links.openRate(getActivity());
				}

				return true;
			}
		});
		setContentView(rootView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after createContent, so webView and progressBar exist by the time onPostExecute
		// uses them.
		loadAboutText();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling means onPostExecute is not delivered, so views of a destroyed dialog are not
		// touched.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

}
