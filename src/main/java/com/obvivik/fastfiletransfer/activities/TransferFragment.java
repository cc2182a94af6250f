/*
 * Shows one kind of file transfer as a series of screens, driven by callbacks from the bound
 * service. The screens are an initial content page, a spinner, and a three-page vertical pager
 * holding the Wi-Fi QR code, the address QR code and the progress/done layout. The mode field
 * records which screen is up and is saved to the bundle, so that onCreateView can rebuild the same
 * screen. Listener callbacks act only while the activity's transfer state equals getServiceMode().
 * Subclasses supply the setup layout, the service mode, the content view and the empty hook
 * methods.
 */
package com.obvivik.fastfiletransfer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AdsState;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.Tutorial;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.connection.ConnectionTask;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.payload.PayloadFormatter;
import com.obvivik.fastfiletransfer.foundation.qrcode.PayloadParser;
import com.obvivik.fastfiletransfer.foundation.qrcode.QrBitmapFactory;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fastfiletransfer.service.ServiceBoundActivity;
import com.obvivik.fastfiletransfer.service.ServiceFragment;
import com.obvivik.fastfiletransfer.views.ScrollHintView;
import com.obvivik.fastfiletransfer.views.TransferSetupLayout;
import com.obvivik.fastfiletransfer.views.VerticalViewPager;
import com.obvivik.fastfiletransfer.views.ViewPagerAdapter;
import com.obvivik.fft2design.Views.CheckMarkView;
import com.obvivik.fft2design.Views.QRInstructionView;
import com.obvivik.fft2design.Views.RowGroupLayout;
import com.obvivik.fft2design.Views.RowLayout;
import com.obvivik.fft2design.Views.TokenView;

/**
 * Abstract base Fragment containing the common code to display ongoing transfers.
 */
public abstract class TransferFragment extends ServiceFragment {
	/**
	 * Added to the initial page through getContentView(), so a subclass must assign it before
	 * showInitialPage() runs.
	 */
	protected RowGroupLayout contentView;
	protected TransferSetupLayout transferViews;
	protected FrameLayout container;

	/**
	 * Set true by a start request, set in onAttached to whether this fragment's mode is the
	 * current one, and cleared by disconnect().
	 */
	protected boolean connected = false;

	/**
	 * Holds the last host status, so that only a change between zero and nonzero moves the screen.
	 */
	private int previousServiceState = 0;
	/**
	 * Holds the last client count seen by onClientCountChanged, used to tell a first client from
	 * the end of a transfer.
	 */
	private int previousProgressState = 0;
	/**
	 * Screen code: 0 initial page, 1 spinner, 2 first QR page, 3 second QR page after the check
	 * animation, 4 done page.
	 */
	protected int mode = 0;

	/**
	 * Set once the first HostConfig arrives; a start request then goes straight to the QR page
	 * instead of the spinner.
	 */
	protected boolean hasTokenData = false;
	private VerticalViewPager pager;
	/**
	 * The Wi-Fi string (primary) and the http-prefixed address (secondary) are the NFC messages
	 * for pager pages 0 and 1.
	 */
	private String primaryContent;
	private String secondaryContent;
	/**
	 * True when built from saved state; it stops initPager from adding the scroll hint overlay.
	 */
	private boolean restored = false;
	/**
	 * Page index whose arrival in onPageScrolled starts the reveal animation; -1 means none is
	 * pending.
	 */
	private int pendingPage = -1;
	private boolean visible = true;
	private QRInstructionView qrViewFirst;
	private QRInstructionView qrViewSecond;

	private ProgressBar progressBar;

	/**
	 * percentage is scaled to a fraction, e.g. 50 becomes 0.5, before it is handed to the progress
	 * bar.
	 */
	private void updateProgress(ProgressInfo progressInfo) {
		transferViews = getTransferViews();
		transferViews.progressBar.setProgress(progressInfo.percentage / 100.0f);
		transferViews.progressBar.setTotal(progressInfo.totalBytes);
		// Integer division drops the last three digits before formatting, e.g. a remaining time of
		// 90500 becomes 90.
		transferViews.etaValue.setValue(FormatUtils.formatDuration((int) (progressInfo.remainingTime / 1000)));
		// The cast drops any fraction of the speed before it is formatted as a rate.
		transferViews.speedValue.setValue(FormatUtils.formatRate((int) progressInfo.speed, true));
	}

	/**
	 * Fills both the fullscreen QR views and the setup layout's instruction rows with the same
	 * tokens and bitmaps, so the pager pages and the layout show the same data; a null config
	 * changes nothing.
	 */
	private void showTransferInfo(final Host.HostConfig hostConfig) {
		if (hostConfig != null) {
			transferViews = getTransferViews();
			QRInstructionView qrViewOne = getFirstQrView();
			QRInstructionView qrViewTwo = getSecondQrView();

			TokenView.Token token1 = new TokenView.Token(getActivity(),
					R.drawable.ic_action_network_wifi, hostConfig.ssid);
			qrViewOne.setToken1(token1);
			transferViews.instructionOne.setToken1(token1);

			String passphrase;
			final TokenView.Token token2;
			// There are three passphrase cases: null shows the proprietary label, an empty string
			// shows the "none" label, and any other value is shown as is.
			if (hostConfig.passphrase != null) {
				passphrase = hostConfig.passphrase;
				if (passphrase.length() == 0)
					passphrase = getString(R.string.transfer_password_none);
				token2 = new TokenView.Token(getActivity(),
						R.drawable.ic_action_accounts, passphrase);
			} else {
				token2 = new TokenView.Token(getActivity(),
						R.drawable.ic_action_accounts,
						getString(R.string.transfer_password_proprietary)
				);
			}

			qrViewOne.setToken2(token2);
			transferViews.instructionOne.setToken2(token2);

			final TokenView.Token token3 = new TokenView.Token(getActivity(),
					R.drawable.ic_action_directions, hostConfig.ip
					+ ":" + hostConfig.port);

			// Tapping the address token shares its text, which is "ip:port", as plain text
			// through a chooser.
			token3.setClickListener(new TokenView.OnTokenClickListener() {
				@Override
				public void onClick() {
					shareUrl(token3.text);
				}
			});

			qrViewTwo.setToken1(token3);
			transferViews.instructionTwo.setToken1(token3);
			// The second instruction carries only the address token, so any earlier second token
			// is cleared.
			qrViewTwo.setToken2(null);
			transferViews.instructionTwo.setToken2(null);

			// The first QR code holds a Wi-Fi join string built from the config; the second holds
			// a URL built from ip:port.
			Bitmap qrOne = QrBitmapFactory.generate(PayloadParser.toWifiString(hostConfig));
			qrViewOne.setBitmap(qrOne);
			transferViews.instructionOne.setBitmap(qrOne);


			// A null passphrase also gets a center caption on the Wi-Fi QR code, because the code
			// alone is not enough to join.
			if (hostConfig.passphrase == null) {
				qrViewOne.setQRCenterText(getString(R.string.transfer_qr_unknown_password));
				transferViews.instructionOne.setQRCenterText(getString(R.string.transfer_qr_unknown_password));
			} else {
				qrViewOne.setQRCenterText(null);
				transferViews.instructionOne.setQRCenterText(null);
			}

			Bitmap qrTwo = QrBitmapFactory.generate(PayloadParser.toUrlString(hostConfig, hostConfig.ip + ":" + hostConfig.port));

			qrViewTwo.setBitmap(qrTwo);
			transferViews.instructionTwo.setBitmap(qrTwo);

			// These are kept for setNfcMessage calls when pages change.
			primaryContent = PayloadFormatter.buildWifiString(hostConfig);
			secondaryContent = PayloadFormatter.ensureHttpPrefix(hostConfig.ip + ":" + hostConfig.port);
		}
	}

	/**
	 * Called many times; the pager wraps the returned view once and later finds it through its
	 * parent, so the same instance should come back each time.
	 */
	abstract TransferSetupLayout getTransferViews();

	protected RowGroupLayout getContentView() {
		return contentView;
	}

	protected void onServiceReady() {

	}

	@Override
	public FFTService.ServiceListener getServiceListener() {
		return new FFTService.ServiceListener() {
			@Override
			public void onSyncDone() {
				onServiceReady();
			}

			@Override
			public void onHostStatus(int status) {
				if (!isCurrentMode()) return;

				// change mode
				if (status == 0) {
					if (previousServiceState != 0) {
						getFirstQrView().setDoneChecked(false, null);
						showFirstPage(true);
					}
				} else {
					if (previousServiceState == 0) {
						showSuccessAnimation(true);
					}
				}
				previousServiceState = status;
			}

			@Override
			public void onClientCountChanged(int count, boolean newClients) {
				if (!isCurrentMode()) return;

				// change mode
				if (previousProgressState == 0) {
					if (count != 0) {
						showDonePage(true);
					}
				} else {
					if (count == 0 && newClients == true) {
						Toast.makeText(getActivity(), R.string.transfer_succeeded, Toast.LENGTH_SHORT).show();
						if (Tutorial.isTutorialEnabled())
							Tutorial.showFourthStep(getActivity());
						else {
							AppPreferences appPreferences = new AppPreferences(getActivity());
							if (appPreferences.getBoolean(R.string.pref_key_close_after_transfer)) {
								((MainActivity) getActivity()).exitApp();
							} else
							if (!(Edition.isFullVersion() && license.check.core.LicenseChecker.isLicensed(getActivity())))
								AdsState.showAd(getActivity(), null);

						}
					}
				}

				// Stored before updateCounter so the next callback compares against this count.
				previousProgressState = count;

				// update counter
				updateCounter(count);
			}

			@Override
			public void onError(FFTError fftError, boolean hard) {
				showError(fftError, hard);
				onTransferError();
			}

			@Override
			public void onProgress(ProgressInfo progressInfo) {
				// change mode
				if (isCurrentMode()) {
					// A null transferViews means the initial page is showing (showInitialPage
					// clears it), so the pager is built through the done page before progress is
					// drawn.
					if (transferViews == null) {
						showDonePage(true);
					}

					updateProgress(progressInfo);
				}
			}

			@Override
			public void onHostReady(Object o) {
				// show QR code and transfer data
				if (o != null) {
					if (o instanceof Host.HostConfig) {
						showTransferInfo((Host.HostConfig) o);
						// The first page is shown only the first time token data arrives, not on
						// later config refreshes.
						if (isCurrentMode() && !hasTokenData)
							showFirstPage(true);
						hasTokenData = true;
					} else if (o instanceof ConnectionTask.ConnectionParams) {
						showDonePage(true);
					}
				}
			}

			@Override
			public void onAttached() {
				// Records whether this fragment owns the current mode and asks the service to sync
				// the listener, which later leads to onSyncDone.
				ServiceBoundActivity serviceBoundActivity = (ServiceBoundActivity) getActivity();
				connected = isCurrentMode();
				serviceBoundActivity.getService().syncListener();
				onServiceUnbound();
			}

			@Override
			public void onStartRequested() {
				// Claims the service for this fragment's mode and has the activity disconnect the
				// other transfer fragment before choosing the spinner or the QR page.
				connected = true;
				ServiceBoundActivity serviceBoundActivity = (ServiceBoundActivity) getActivity();
				serviceBoundActivity.getService().setState(getServiceMode(), true);
				((MainActivity) serviceBoundActivity).disconnectOtherFragment(TransferFragment.this);
				if (!hasTokenData)
					showProgressPage();
				else showFirstPage(true);
				onConnected();
			}
		};
	}

	protected abstract FFTService.ServiceState getServiceMode();

	private boolean isCurrentMode() {
		// Compares the activity's transfer state with this fragment's mode; every UI-changing
		// callback except start and error checks this first.
		return currentServiceState() == getServiceMode();
	}

	private FFTService.ServiceState currentServiceState() {
		ServiceBoundActivity serviceBoundActivity = (ServiceBoundActivity) getActivity();
		return serviceBoundActivity.getTransferState();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Going back to the initial page also drops the pager and payload strings, so the next session
	 * rebuilds them.
	 */
	protected void disconnect() {
		connected = false;
		showInitialPage();
	}

	protected void onServiceUnbound() {

	}

	protected void onConnected() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// Restoring sets restored, which stops initPager from showing the scroll hint again.
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("Transfer_Fragment_MODE");
			restored = true;
			onRestoreState(savedInstanceState);
		}

		View view = inflater.inflate(R.layout.rows_container, container, false);
		this.container = view.findViewById(R.id.container);

		// Rebuilds the saved screen with smooth set to false, so no page scroll animation plays on
		// recreation.
		if (mode == 0) {
			showInitialPage();
		} else if (mode == 1) {
			showProgressPage();
		} else if (mode == 2) {
			showFirstPage(false);
		} else if (mode == 3) {
			showSuccessAnimation(false);
		} else if (mode == 4) {
			showDonePage(false);
		}

		// Attaches right away when the service is already running, instead of waiting for
		// setMenuVisibility.
		if (((ServiceBoundActivity) getActivity()).isServiceRunning())
			startServiceTask();

		onLayoutReady();
		return view;
	}

	protected void onLayoutReady() {

	}

	protected void onRestoreState(Bundle savedInstanceState) {

	}

	protected void onTransferError() {

	}

	/**
	 * A hard error shows a non-cancelable dialog whose OK button finishes the activity; a soft
	 * error shows only a toast.
	 */
	public void showError(FFTError error, boolean hard) {
		if (hard) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.error)).setMessage(error.getMessage(getActivity())).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getActivity().finish();
				}
			}).create().show();
		} else Toast.makeText(getActivity(), error.getMessage(getActivity()), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("Transfer_Fragment_MODE", mode);
	}

	/**
	 * The content view is detached from any earlier parent before it is re-added, because a View
	 * can have only one parent; transferViews, pager and payloads are reset so later calls rebuild
	 * them.
	 */
	protected void showInitialPage() {
		container.removeAllViews();
		if (getContentView().getParent() != null)
			((ViewGroup) getContentView().getParent()).removeView(getContentView());
		transferViews = null;
		container.addView(getContentView());
		mode = 0;
		pager = null;
		primaryContent = null;
		secondaryContent = null;

		// An empty LinearLayout is added after the content view with zero height and weight 1.
		LinearLayout empty = new LinearLayout(getActivity());
		empty.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams emptyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		container.addView(empty, emptyLayoutParams);
	}

	protected void showProgressPage() {
		// The spinner is made once and reused. If its wrapper is still attached, it is already
		// showing and nothing changes; if only the wrapper exists, the spinner is pulled out so it
		// can go into a new wrapper.
		if (progressBar == null) {
			progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
			progressBar.setIndeterminate(true);
		} else {
			if (progressBar.getParent() != null && progressBar.getParent().getParent() != null)
				return;
			else if (progressBar.getParent() != null)
				((ViewGroup) progressBar.getParent()).removeView(progressBar);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(layoutParams);
		FrameLayout progressContainer = new FrameLayout(getActivity());
		progressContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		progressContainer.addView(progressBar);
		container.removeAllViews();
		container.addView(progressContainer);
		mode = 1;
	}

	/**
	 * Shows the client count; at zero it also resets the bar to indeterminate with zero progress
	 * and total, and shows a zero ETA and rate.
	 */
	private void updateCounter(int count) {
		transferViews = getTransferViews();
		transferViews.clientsValue.setValue(Integer.toString(count));
		if (count == 0) {
			transferViews = getTransferViews();
			transferViews.progressBar.setProgress(0);
			transferViews.progressBar.setIndeterminate(true);
			transferViews.progressBar.setTotal(0);
			transferViews.etaValue.setValue(FormatUtils.formatDuration(0));
			transferViews.speedValue.setValue(FormatUtils.formatRate(0, true));
		}
	}

	/**
	 * Built lazily and reused across pagers; the placeholder is decoded without density scaling or
	 * dithering, and the NFC view is shown only when the activity reports NFC.
	 */
	private QRInstructionView getFirstQrView() {
		if (qrViewFirst == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inScaled = false;
			Bitmap qrPlaceholder =
					BitmapFactory.decodeResource(getResources(),
							R.drawable.qr_placeholder, options);
			// create view
			qrViewFirst = new QRInstructionView(getActivity(), false, qrPlaceholder, getString(R.string.transfer_fullscreen_instruction_1), true);
			if (((MainActivity) getActivity()).isNfcAvailable()) {
				qrViewFirst.setNfcViewVisible(true);
			}
		}

		return qrViewFirst;
	}

	private QRInstructionView getSecondQrView() {
		if (qrViewSecond == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inScaled = false;
			Bitmap qrPlaceholder =
					BitmapFactory.decodeResource(getResources(),
							R.drawable.qr_placeholder,
							options);
			// create view
			qrViewSecond = new QRInstructionView(getActivity(), false, qrPlaceholder, getString(R.string.transfer_fullscreen_instruction_2), true);
			if (((MainActivity) getActivity()).isNfcAvailable()) {
				qrViewSecond.setNfcViewVisible(true);
			}
		}

		return qrViewSecond;
	}


	private void startServiceTask() {
		ServiceBoundActivity serviceBoundActivity = (ServiceBoundActivity) getActivity();
		serviceBoundActivity.attachToService();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			if (getActivity() != null)
				startServiceTask();
		}
	}

	/**
	 * Opens a chooser so the text can be sent as plain text to any app that takes ACTION_SEND.
	 */
	private void shareUrl(final String url) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.transfer_share_url)));
	}

	@SuppressLint("NewApi")
	private void showSuccessAnimation(boolean smooth) {
		getFirstQrView().setDoneChecked(true, new CheckMarkView.OnAnimationEndListener() {
			@Override
			public void onFinished() {
				if (smooth)
					pendingPage = 1;
				if (pager == null)
					initPager();
				pager.setCurrentItem(1, smooth);
				mode = 3;
				MainActivity activity = ((MainActivity) getActivity());
				if (activity != null)
					activity.setNfcMessage(secondaryContent);
			}
		});
	}

	/**
	 * Builds the pager if needed, switches the setup layout to its done state and moves to page 2;
	 * the NFC message changes only if an address is known.
	 */
	private void showDonePage(boolean smooth) {
		if (pager == null)
			initPager();
		getTransferViews().showDone();
		if (secondaryContent != null)
			((MainActivity) getActivity()).setNfcMessage(secondaryContent);
		if (pager != null)
			pager.setCurrentItem(2, smooth);
		mode = 4;
	}

	/**
	 * Moves to page 0 and publishes the Wi-Fi string over NFC.
	 */
	private void showFirstPage(boolean smooth) {
		if (pager == null)
			initPager();
		pager.setCurrentItem(0, smooth);
		((MainActivity) getActivity()).setNfcMessage(primaryContent);
		mode = 2;
	}

	/**
	 * Replaces the container contents with a new pager; an offscreen limit of 2 with 3 pages keeps
	 * every page instantiated at once.
	 */
	protected void initPager() {
		container.removeAllViews();
		pager = new VerticalViewPager(getActivity());
		pager.setOffscreenPageLimit(2);
		container.addView(pager);

		if (!restored) {
			ScrollHintView hintLayout = new ScrollHintView(getActivity());
			hintLayout.startAnimation();
			container.addView(hintLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		pager
				.setAdapter(new ViewPagerAdapter() {
					@Override
					public int getCount() {
						return 3;
					}

					@Override
					public Object instantiateItemInGroup(ViewGroup container,
					                                final int position) {

						// Each page view is wrapped in a FrameLayout the first time (the QR pages
						// with activity margins as padding), and later calls reuse that wrapper
						// through getParent().
						View v = null;

						if (position == 0) {
							View current = getFirstQrView();
							if (current.getParent() == null) {
								FrameLayout wrapper = new FrameLayout(getActivity());
								int v_margin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
								int h_margin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
								wrapper.setPadding(h_margin, v_margin, h_margin, v_margin);
								wrapper.addView(current);
							}
							v = (View) current.getParent();
						} else if (position == 1) {
							View current = getSecondQrView();
							if (current.getParent() == null) {
								FrameLayout wrapper = new FrameLayout(getActivity());
								int v_margin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
								int h_margin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
								wrapper.setPadding(h_margin, v_margin, h_margin, v_margin);
								wrapper.addView(current);
							}

							v = (View) current.getParent();
						} else {
							View current = getTransferViews();
							if (current.getParent() == null) {
								FrameLayout wrapper = new FrameLayout(getActivity());
								wrapper.addView(current);
							}
							v = (View) current.getParent();
						}


						// The wrapper may still belong to an earlier pager, so it is removed first
						// to avoid adding a view that already has a parent.
						if (v.getParent() != null)
							((ViewGroup) v.getParent()).removeView(v);
						pager.addView(v, 0);
						return v;
					}

					@Override
					public void destroyItemInGroup(ViewGroup container, int position,
					                          Object object) {
						pager.removeView((View) object);
					}

					@Override
					public boolean isViewFromObject(View view, Object object) {
						// The wrapper itself is the page key returned by instantiateItemInGroup,
						// so identity comparison matches a page to its view.
						return view == object;
					}
				});
		pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
			                           int positionOffsetPixel) {
				// start reveal animation
				if (pendingPage == position) {
					pendingPage = -1;
					RowLayout qrView = (position == 0) ? getFirstQrView() : ((position == 1) ? getSecondQrView() : null);
					if (qrView != null)
						qrView.startRevealAnimation();
				}
			}

			@Override
			public void onPageSelected(int position) {
				MainActivity activity = ((MainActivity) getActivity());
				if (activity != null) {
					// Pages 0 and 1 publish their own NFC payloads; page 2 keeps whatever message
					// was set before.
					if (position == 0) {
						activity.setNfcMessage(primaryContent);
					} else if (position == 1) {
						activity.setNfcMessage(secondaryContent);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

}
