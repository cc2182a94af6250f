/*
 * Hosts the app's four tab pages (instructions, send, receive or upgrade, files) and routes share
 * intents, NFC push, in-app billing and ads around them. MainPagerAdapter builds the pages; once
 * the full version is active it reports the upgrade page as gone and gives position 2 a new item
 * id, so a receive page takes its place. onCreate wires the pager and tab strip, picks a start
 * page from the launch intent, then starts billing, whose callbacks switch the edition and call
 * refreshPager. Other methods reach pages through getFragment, which only finds fragments the
 * adapter has already added, so it can return null.
 */
package com.obvivik.fastfiletransfer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.dialogs.AboutDialog;
import com.obvivik.fastfiletransfer.dialogs.WelcomeDialog;
import com.obvivik.fastfiletransfer.picker.StorageMounts;
import com.obvivik.fastfiletransfer.engine.AdsState;
import com.obvivik.fastfiletransfer.engine.AnalyticsHelper;
import com.obvivik.fastfiletransfer.engine.DebugFlags;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.ErrorInfo;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.engine.Inventory;
import com.obvivik.fastfiletransfer.engine.Purchase;
import com.obvivik.fastfiletransfer.engine.SkuDetails;
import com.obvivik.fastfiletransfer.engine.Tutorial;
import com.obvivik.fastfiletransfer.foundation.files.ContextProvider;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.files.WriteSettingsResult;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.preferences.SettingsActivity;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fastfiletransfer.service.ServiceBoundActivity;
import com.obvivik.fastfiletransfer.service.ServiceFragment;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages are addressed by fixed positions everywhere in this class: 1 is send, 2 is receive or
 * upgrade, 3 is files.
 */
public class MainActivity extends ServiceBoundActivity
{
	static { System.loadLibrary("fastfiletransfer"); }

	/**
	 * Created in initInAppBilling and set to null in onDestroy after dispose, which is why the
	 * billing callbacks check it for null.
	 */
	IabHelper iabHelper;
	
	private ViewPager pager;
	private MainPagerAdapter pagerAdapter;

	/**
	 * Set to true only when a share intent arrives, in onCreate or onNewIntent; nothing in this
	 * class sets it back to false.
	 */
	public boolean launchedWithFiles = false;

	private NfcAdapter nfcAdapter;
	/**
	 * The push callback registered in setupNfc returns this field as it is at push time, so
	 * setNfcMessage changes what the next push sends; null sends nothing.
	 */
	private NdefMessage ndefMessage;
	
	private AdView adView;

	/**
	 * The fragment tags come from getItemId below, so changing an id makes the base adapter build
	 * a new fragment instead of re-attaching the old one.
	 */
	public class MainPagerAdapter extends FragmentSwitcherPagerAdapter
    {
		public MainPagerAdapter(FragmentManager fragmentManager)
        {
			super(fragmentManager);
		}

		@Override
		public int getCount()
        {
			// Four pages, matching the cases in getPageTitle and getItem.
			return 4;
		}
		
	    @Override
	    public int getItemPosition(Object object)
	    {
	    	// POSITION_NONE makes the pager destroy the upgrade fragment on notifyDataSetChanged
	    	// and instantiate position 2 again; with the id now 102 the tag lookup misses, so
	    	// getItem builds a ReceiveFragment.
	    	if(Edition.isFullVersion() && object instanceof UpgradeFragment)
	    	{
	    		return POSITION_NONE;
	    	}
	    	
	    	return POSITION_UNCHANGED;
	    }

		@Override
		public CharSequence getPageTitle(int position)
        {
			String title;

			switch (position)
            {
				case 0:
                {
					title = getString(R.string.main_tab_instructions);
					break;
				}
				case 1:
                {
					title = getString(R.string.main_tab_send);
					break;
				}
				case 2:
                {
					title = getString(R.string.main_tab_receive);
					break;
				}
				case 3:
                {
					title = getString(R.string.main_tab_files);
					break;
				}
				default:
                {
					// Positions outside 0 to 3 fall back to the instructions title.
					title = getString(R.string.main_tab_instructions);
				}
			}

			return title;
		}

		@Override
		public Fragment getItem(int position)
        {
			Fragment ret = null;

			if (position == 0)
            {
				ret = new InstructionsFragment();
			}
			else if (position == 1)
            {
				ret = new SendFragment();
			}
			else if (position == 2)
			{
				// The edition is read when the fragment is created; a page built before a purchase
				// stays an upgrade page until refreshPages runs.
				if(Edition.isFullVersion())
				{
					ret = new ReceiveFragment();
				}
				else
				{
					// Kept so the billing callback can pass the price to the page once it is
					// known; only the most recently created upgrade page is held.
					priceFragment = new UpgradeFragment();
					ret = priceFragment;
				}
			}
			else if (position == 3)
            {
				ret = new FilesFragment();
			}

			return ret;
		}
		
		/**
		 * Makes the pager call getItemPosition on each page, which swaps out the upgrade page once
		 * the full version is active.
		 */
		public void refreshPages()
		{
			notifyDataSetChanged();
		}
		
	    @Override
	    public long getItemId(int position)    
	    {    
	    	// The receive page gets a new id once the full version is active, so its fragment is recreated
	    	if(Edition.isFullVersion() && position == 2)
	    	{
	    		// Position 2 gives 102, so its tag ends in ":102" instead of ":2".
	    		return position+100;
	    	}
	    	
	        return position;
	    }
	}
	
	private UpgradeFragment priceFragment;
	private SkuDetails fullVersionDetails;
	
	// Forces the overflow menu to be shown even on devices with a hardware menu key
	private void disablePermanentMenuKey()
	{
		try
		{
			// Sets the private static field through reflection; any exception, such as the field
			// not existing, is swallowed and the menu behaves as before.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} 
		catch (Exception ex)
		{
		}
	}

	private void setTranslucentStatusBar()
	{
		// The flag only exists from KitKat on; older versions keep the default status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, 
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupNfc()
	{
		// The push callback API needs Ice Cream Sandwich or later; below that nfcAdapter stays
		// null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			
			if (nfcAdapter == null) 
			{
				Logger.logObject(this, "No NFC available");
			}
			else if(!nfcAdapter.isEnabled())
			{
				Logger.logObject(this, "NFC available, but disabled");
				// A disabled adapter is dropped so isNfcAvailable reports false.
				nfcAdapter = null;
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !nfcAdapter.isNdefPushEnabled())
			{
				Logger.logObject(this, "NFC available, but push disabled");
				nfcAdapter = null;
			}
			else
			{
				nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback()
				{
					@Override
					public NdefMessage createNdefMessage(NfcEvent event)
					{
						return ndefMessage;
					}
				}, this);
			}
		}
		else
		{
			Logger.logObject(this, "Android 2.2 or lower, no NFC");
		}
	}
	
	/**
	 * Sending and receiving disconnect each other. Page 2 may hold an UpgradeFragment, hence the
	 * type check; any caller other than SendFragment gets page 1 disconnected.
	 */
	public void disconnectOtherFragment(TransferFragment whichFragment)
    {
		TransferFragment other;

		if(whichFragment instanceof SendFragment)
		{
			Fragment fragment = getFragment(2);
			other = fragment instanceof ReceiveFragment ? (TransferFragment)fragment : null;
		}
		else
		{
			other = (TransferFragment)getFragment(1);
		}
	
		if(other != null)
		{
			other.disconnect();
		}
	}
	
	/**
	 * Request code 12345 ties the flow to onActivityResult, which passes results to iabHelper. The
	 * caller's callback runs first; on success for "full_version" ads are turned off, the edition
	 * is switched and the pager refreshed, so the receive page replaces the upgrade page.
	 */
	public void launchPurchase(final IabHelper.PurchaseCallback callback)
	{
		Logger.logDebug(this, "Launching purchase flow");
		
		if(iabHelper != null)
		{
			iabHelper.endAsyncOperation();
		}

		iabHelper.launchPurchaseFlow(this, "full_version", 12345,
			new IabHelper.PurchaseCallback()
			{
				@Override
				public void onPurchaseFinished(ErrorInfo result, Purchase info)
				{
					Logger.logDebug(this, "Purchase finished");

					if(callback != null)
					{
						callback.onPurchaseFinished(result, info);
					}

					if (result.isFailure())
					{
						Logger.logObject(this, "Error gnisa-purch: " + result);
						Logger.logDebug(this, "Error purchasing: " + result);
					}
					else if (info.getSku().equals("full_version"))
					{
						Logger.logDebug(this, "Purchased successfully: " + result);
						AdsState.setAdsEnabled(false);
						Edition.setFullVersion(true);
						refreshPager();
						
						AnalyticsHelper.trackPurchase(MainActivity.this, fullVersionDetails, info);
					}
				}
			}, "abcdefghijklmnopqrstuvwxyz");
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setNfcMessage(String message)
	{
		if(message == null)
		{
			ndefMessage = null;
		}
		else
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ndefMessage = new NdefMessage(new NdefRecord[]
				{
					new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, message.getBytes(Charset.forName("US-ASCII")), new byte[] { }, new byte[] { })
				});
			}
		}
	}
	
	/**
	 * Does nothing if the send page has not been instantiated yet; otherwise it shows that page
	 * and then hands over the sources.
	 */
	public void sendFiles(List<SendingDataSource> sources)
	{
		SendFragment sendFragment = ((SendFragment)getFragment(1));
		
		if(sendFragment != null)
		{
			pager.setCurrentItem(1, true);
			sendFragment.setSources(sources);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final AppPreferences prefs = new AppPreferences(this);
		// Runs before any other code here reads preferences.
		prefs.upgradeSettings();

		Logger.init(this);
		Logger.logDeviceInfo(this);

		// Sets the rating prompt's thresholds: 3 days after install, 3 launches and a reminder
		// interval of 2.
		hotchemi.android.rate.AppRate.with(this).setInstallDays(3).setLaunchTimes(3).setRemindInterval(2).setShowLaterButton(true).setDebug(false).monitor();

		setupNfc();

		setContentView(R.layout.main_activity);

		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// With a limit of 3 and four pages, every page stays instantiated once created, so
		// getFragment can find each one whichever page is shown.
		pager.setOffscreenPageLimit(3);

		PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(pager);
		tabs.setIndicatorColorResource(R.color.accent_color_normal);
		tabs.setIndicatorHeight((int)getResources().getDimension(R.dimen.viewpager_indicator_height));
		tabs.setTextSize((int)getResources().getDimension(R.dimen.viewpager_indicator_text_size));
		tabs.setIndicatorColorResource(R.color.background_color);
		tabs.setBackgroundResource(R.color.accent_color_dark);
		tabs.setTextColorResource(R.color.accent_color_lightest);
		tabs.setDividerColorResource(R.color.accent_color_dark);

		disablePermanentMenuKey();
		Toolbar toolbar = findViewById(R.id.toolbar);

		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.logo);
			toolbar.setTitleTextColor(Color.WHITE);
		}

		setTranslucentStatusBar();
		
		// Start page: files from the intent open send; the "viewfiles" action opens files;
		// returning users start on send; a first run stays on instructions, page 0.
		if(SendingDataSourceList.fromIntent(this, getIntent()) != null)
		{
			pager.setCurrentItem(1, true);
	        launchedWithFiles = true;
		}
		else if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("viewfiles"))
	    {
			pager.setCurrentItem(3, true);
	    }
        else if(!prefs.isFirstRun())
		{
			pager.setCurrentItem(1);
		} 
		
		AdsState.init(this);
		// Kept so onResume and onPause can resume and pause it.
		adView = AdsState.createAdView((FrameLayout) findViewById(R.id.ad_container), "ca-app-pub-0000000000000000/0000000000", true);
		
		// An empty device name means setup has not happened; the dialog stores name and password,
		// enables the tutorial and shows its first step.
		if (prefs.getString(R.string.pref_key_device_name).equals(""))
		{
			WelcomeDialog.show(getSupportFragmentManager(), 
				new WelcomeDialog.CredentialsListener()
				{
					@Override
					public void onCredentials(String name, String password)
					{
						prefs.putString(R.string.pref_key_device_name, name);
						prefs.putString(R.string.pref_key_password, password);
						
						Tutorial.setTutorialEnabled(true);
						startDeviceService();
					}
				});
		}
		
		initInAppBilling();
	}
	
	/**
	 * Chains three steps: setup, a local inventory query without details, then a query for
	 * "full_version" details. The details query caches the price in preferences and on the upgrade
	 * page, and either query finding a purchase switches to the full version.
	 */
	public void initInAppBilling()
	{
		iabHelper = new IabHelper(this, ContextProvider.getKey());
		iabHelper.startSetup(new IabHelper.SetupListener()
		{
			@Override
			public void onSetupFinished(ErrorInfo result)
			{
				Logger.logDebug(this, "IAP init result: " + result);

				if(!result.isSuccess())
				{
					Logger.logObject(this, "Iab failed.");
				}
				else
				{
					iabHelper.queryInventoryAsync(false, new IabHelper.InventoryListener()
					{
						@Override
						public void onQueryInventoryFinished(ErrorInfo result, Inventory inventory)
						{
							if(result.isFailure())
							{
								Logger.logObject(this, "Could not get local items");
							}
							else
							{
								List<String> productIds = new ArrayList<String>();
								productIds.add("full_version");
								
								if(iabHelper == null)
								{
									Logger.logObject(this, "mHelper was null");
								}
								else
								{
									// This query is asynchronous; the check of the first inventory
									// below runs without waiting for it.
									iabHelper.queryInventoryAsync(true, productIds, new IabHelper.InventoryListener()
									{
										@Override
										public void onQueryInventoryFinished(ErrorInfo result, Inventory localInventory)
										{
											Logger.logDebug(this, "Inv query returned");

											if(result.isFailure())
											{
												Logger.logObject(this, "Could not get items: " + (result.getMessage() == null ? "NULL" : result.getMessage()));
											}
											else
											{
												fullVersionDetails = localInventory.getSkuDetails("full_version");
												
												if(fullVersionDetails != null)
												{
													String price = fullVersionDetails.getPrice();
													
													Logger.logDebug(this, "Got price: " + fullVersionDetails.getPrice());
													
													new AppPreferences(MainActivity.this).putString(R.string.pref_key_iap_price, price);
													
													if(priceFragment != null)
													{
														priceFragment.enablePurchase(price);
													}
													
													DebugFlags.debug = true;
												}
												
												if(localInventory.hasPurchase("full_version"))
												{
													Edition.setFullVersion(true);
													AdsState.setAdsEnabled(false);
													refreshPager();
													Logger.logDebug(this, "Fahrrad in China umgefallen. 1");
												}
											}
										}
									});

									Logger.logDebug(this, "Lokal");
									
									// Uses the first query's inventory, so an owned purchase is
									// applied even if the details query fails.
									if(inventory.hasPurchase("full_version"))
									{
										Edition.setFullVersion(true);
										AdsState.setAdsEnabled(false);
										refreshPager();
										Logger.logDebug(this, "Fahrrad in China umgefallen. 2");
									}
								}
							 }
						}
					});
				}
			}
		});
	}
	
	/**
	 * Only starts the tutorial's first step.
	 */
	public void startDeviceService()
	{
		Tutorial.showFirstStep(this);
	}
	
	public boolean isNfcAvailable()
	{
		return nfcAdapter != null;
	}
	
	public void openDocumentTree()
	{
		StorageMounts.openDocumentTree(this);
	}
	
	/**
	 * After unbinding, both transfer pages are disconnected; page 2 is type-checked because it may
	 * be the upgrade page.
	 */
	@Override
	public void stopAndUnbindService()
	{
		super.stopAndUnbindService();
		
		((TransferFragment)getFragment(1)).disconnect();
		Fragment f = getFragment(2);
		if(f instanceof TransferFragment)
		{
			((TransferFragment)f).disconnect(); 
		}
	}
	
	@Override
	public FFTService.ServiceListener getServiceListener()
	{
		// The listener comes from the visible page, unwrapped from a ContainerFragment; other
		// pages give null.
		Fragment current = getCurrentFragment();

		return current instanceof ServiceFragment ? ((ServiceFragment)current).getServiceListener() : null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Each handler returns true when it consumed the result, so results for the settings and
		// storage requests never reach the billing helper.
		if(WriteSettingsResult.handleActivityResult(this, requestCode, resultCode, intent))
			return;

		if(StorageMounts.onActivityResult(this, requestCode, resultCode, intent))
			return;

		if(iabHelper != null)
		{
			iabHelper.handleActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		int id = item.getItemId();
		// Settings opens its own activity, about shows a dialog; any other item goes to the
		// superclass.
		if (id == R.id.settings)
		{
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.about)
		{
			AboutDialog.show(getSupportFragmentManager());
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	public void refreshPager()
	{
		pagerAdapter.refreshPages();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(iabHelper != null)
		{
			iabHelper.dispose();
		}
		
		// Cleared after dispose so later billing callbacks see null.
		iabHelper = null;
	}
	
	// The hardware menu key opens the action bar's overflow menu
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		// The key is consumed even when the reflective call fails, so it never reaches the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			try
			{
				Method openOptionsMenu = getSupportActionBar().getClass().getDeclaredMethod("openOptionsMenu");
				openOptionsMenu.invoke(getSupportActionBar());
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}

			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	public Fragment getCurrentFragment()
	{
		// Pages wrapped in a ContainerFragment are unwrapped so callers get the inner fragment.
		Fragment fragment = getFragment(pager.getCurrentItem());

		if (fragment instanceof ContainerFragment)
		{
			fragment = ((ContainerFragment) fragment).getFragment();
		}

		return fragment;
	}
	
	public Fragment getFragment(int position)
	{
		return pagerAdapter.getExistingFragment(position);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// "viewfiles" refreshes and scrolls the files page if it exists, then shows it; share
		// intents are handled only when the send page exists.
		SendFragment sendFragment = ((SendFragment)getFragment(1));
	    
	    if(intent != null && intent.getAction() != null)
	    {
	    	if(intent.getAction().equals("viewfiles"))
		    {
		    	FilesFragment fragment = ((FilesFragment)getFragment(3));
		    	
		    	if(fragment != null)
		    	{
					fragment.refreshList();
					fragment.scrollToTop();
		    	}
		    	
		    	pager.setCurrentItem(3, true);
		    }
		    else if((intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) && sendFragment != null)
		    {
				pager.setCurrentItem(1, true);
				sendFragment.handleIntent(intent);
		    	launchedWithFiles = true;
		    }
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Resumed after super.onResume and paused in onPause before super.onPause, so the ad only
		// runs while the activity is in the foreground.
		if(adView != null)
		{
			adView.resume();
		}
	}
	
	@Override
	public void onPause()
	{
		if(adView != null)
		{
			adView.pause();
		}
		
		super.onPause();
	}
}
