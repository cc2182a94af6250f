/*
 * Robolectric tests drive the main activity and the settings activity through their real views,
 * dialogs and menus to check first-run setup, the instruction cards, the about page and its links,
 * the upgrade purchase flow, settings summaries and their side effects, and the settings migration
 * run on upgrade. Every test starts from the same unpaid, ads-on, non-debug state that unpaid()
 * restores. Tests that store credentials through AppHost before start() land on the pages, and
 * those that skip it find the welcome dialog. After each UI action the main looper is idled, so
 * that posted work and fragment transactions have run before anything is asserted.
 */
package com.obvivik.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.activities.ReceiveFragment;
import com.obvivik.fastfiletransfer.activities.UpgradeFragment;
import com.obvivik.fastfiletransfer.engine.AdsState;
import com.obvivik.fastfiletransfer.engine.DebugFlags;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.engine.SkuDetails;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.preferences.DirectoryPreference;
import com.obvivik.fastfiletransfer.preferences.LollipopDirectoryPreference;
import com.obvivik.fastfiletransfer.preferences.SettingsActivity;
import com.obvivik.fastfiletransfer.service.FFTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** First-run setup, instructions, settings, about and upgrade. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSettingsUpgradeTest {

    /**
     * Runs both before and after every test, so that billing test data, the edition, the ads flag,
     * the debug flag and logging set by one test cannot carry over into the next test or into
     * another test class.
     */
    @Before
    @After
    public void unpaid() {
        IabHelper.clearForTest();
        Edition.setFullVersion(false);
        AdsState.setAdsEnabled(true);
        // The upgrade-price test turns this flag on to get a stored price; resetting it keeps
        // other tests showing the offline button.
        DebugFlags.debug = false;
        Logger.setEnabled(false);
        // A service an earlier test class started and left running is not bound here.
        FFTService.running = false;
    }

    /**
     * Builds MainActivity through create, start and resume, then idles the main looper so that
     * dialogs and fragments committed during startup can be found by tag when this returns.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void welcomeDialogSavesNameAndGeneratedPassword() {
        MainActivity activity = start();
        // No credentials were stored in this test, so startup shows the welcome dialog.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WelcomeDialog")).getView();
        Button ok = dialog.findViewById(R.id.positive_button);
        ((EditText) dialog.findViewById(R.id.name)).setText("Phone");
        // The neutral button fills in a generated password; the test reads it back from the field
        // instead of predicting it.
        dialog.findViewById(R.id.neutral_button).performClick();
        String password = ((EditText) dialog.findViewById(R.id.password)).getText().toString();
        // Eight characters is exactly the shortest password that OK accepts, as the test on that
        // rule shows.
        assertEquals(8, password.length());
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Idling lets the save triggered by the click finish before a fresh AppPreferences reads
        // the values back.
        shadowOf(Looper.getMainLooper()).idle();

        AppPreferences prefs = new AppPreferences(activity);
        assertEquals("Phone", prefs.getString(R.string.pref_key_device_name));
        assertEquals(password, prefs.getString(R.string.pref_key_password));
    }

    @Test
    public void sendingInstructionsCardOpensMessageDialog() {
        AppHost.credentials("Phone", "password1");
        MainActivity activity = start();
        // Page 0 holds the instruction cards; the inline comment gives the child order that the
        // index below relies on.
        ViewGroup cards = activity.getFragment(0).getView().findViewById(R.id.container);
        assertEquals(3, cards.getChildCount()); // sending card, spacer, receiving card
        cards.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Instruction");
        assertEquals(activity.getString(R.string.instructions_sending_dialog_message),
                ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aboutShowsFilledPageAndLinksFireIntents() throws Exception {
        AppHost.credentials("Phone", "password1");
        MainActivity activity = start();
        // Fires the options item as if the user had picked About from the menu.
        shadowOf(activity).clickMenuItem(R.id.about);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.obvivik.fastfiletransfer.dialogs.AboutDialog");
        WebView web = about.getView().findViewById(R.id.about_web_view);
        // The page is loaded into the WebView after the dialog opens, so the test polls for up to
        // 5000 ms before reading it.
        AppHost.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(activity.getString(R.string.about_contact)));
        // The (?s) flag lets the dot match newlines, so any %word% token anywhere in the page
        // counts as a placeholder left unfilled.
        assertFalse(page.matches("(?s).*%[a-z]+%.*")); // every placeholder filled
        assertEquals(View.VISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        String[] links = {"fft://contact", "fft://rate", "fft://translate"};
        String[] targets = {"mailto:developer@mail.example", "https://play.google.com/store/apps/details?id=com.obvivik.fastfiletransfer",
                "mailto:developer@mail.example?subject=Translate FFT&body=I want to help translate this app to"};
        for (int i = 0; i < 3; i++) {
            // A true return means the client handles the custom scheme itself by starting an
            // activity whose data is the mapped target; getNextStartedActivity consumes one intent
            // per link, so the order of both arrays must match.
            assertTrue(client.shouldOverrideUrlLoading(web, links[i]));
            assertEquals(targets[i], shadowOf(activity).getNextStartedActivity().getData().toString());
        }
    }

    @Test
    public void upgradeShowsPriceStaysUnpaidUntilATestPurchase() throws Exception {
        // Injected SKU details supply the price without any billing round trip, so the label can
        // be checked exactly.
        IabHelper.setSkuDetailsForTest(new SkuDetails("full_version", "{\"productId\":\"full_version\",\"price\":\"$2.49\"}"));
        AppHost.credentials("Phone", "password1");
        MainActivity activity = start();
        Button upgrade = activity.getFragment(2).getView().findViewById(R.id.upgrade);
        // The label is the prefix string, one space and the price taken from the SKU JSON, giving
        // the prefix followed by " $2.49" here.
        assertEquals(activity.getString(R.string.upgrade_buy_for_just) + " $2.49", upgrade.getText().toString());
        assertTrue(upgrade.isEnabled());

        // With no purchase recorded, a click leaves page 2 an UpgradeFragment, keeps the button
        // enabled and keeps the ad shown.
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragment(2) instanceof UpgradeFragment);
        assertTrue(upgrade.isEnabled());
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.pager).getParent();
        // Child 3 of the pager's parent is the ad container, per the inline comment; reordering
        // that layout would break this lookup.
        View ad = ((ViewGroup) root.getChildAt(3)).getChildAt(0); // the activity's ad_container
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Once a purchase of the same product id is recorded, the next click completes the
        // upgrade: page 2 becomes a ReceiveFragment and the ad is hidden.
        IabHelper.recordPurchaseForTest("full_version");
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragment(2) instanceof ReceiveFragment);
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void settingsShowValuesPickFolderAndChangeIcon() throws Exception {
        AppHost.credentials("Phone", "password1");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so it receives exactly what the menu
        // item sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals("Phone", summary(settings, R.string.pref_key_device_name));
        assertEquals("password1", summary(settings, R.string.pref_key_password));
        // Summaries show the display entry, not the stored value: the connectivity key stores
        // "wifi" by default (see the upgrade test) yet reads "Wi-Fi network" here.
        assertEquals("Wi-Fi network", summary(settings, R.string.pref_key_connectivity_mode));
        assertEquals("Date", summary(settings, R.string.pref_key_sort_order));
        assertEquals(DirectoryPreference.defaultDirectory.getPath(), summary(settings, R.string.pref_key_receiving_directory));
        ListView list = settings.getListView();
        int last = list.getAdapter().getCount() - 1;
        // The last two rows are the cookie notice and then the version row.
        assertEquals(settings.getString(R.string.cookie_notice), ((Preference) list.getAdapter().getItem(last - 1)).getSummary());
        PackageInfo info = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0);
        // The version summary must end in "-", versionName, "-(", versionCode and ")", read from
        // the installed package info.
        assertTrue(((Preference) list.getAdapter().getItem(last)).getSummary().toString()
                .endsWith("-" + info.versionName + "-(" + info.versionCode + ")"));

        // Storage permission is granted first, and with it onClick starts the document-tree
        // picker, which the next lines capture.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((LollipopDirectoryPreference) settings.findPreference(settings.getString(R.string.pref_key_receiving_directory))).onClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AInbox");
        // Returning RESULT_OK with a tree URI makes the preference store that URI string
        // unchanged, as the read-back below checks.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), new AppPreferences(settings).getString(R.string.pref_key_receiving_directory));

        View versionRow = list.getAdapter().getView(last, null, list);
        // Three clicks on the version row open a chooser dialog; item 2 switches the launcher
        // entry, enabling the Icon2 alias and disabling the original one.
        for (int i = 0; i < 3; i++)
            versionRow.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PackageManager pm = settings.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(settings, "com.obvivik.fastfiletransfer.activities.MainActivityIcon2")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(settings, "com.obvivik.fastfiletransfer.activities.MainActivityOriginal")));
    }

    /**
     * Returns the summary as a String, or null when the preference has none, so that assertEquals
     * compares text rather than CharSequence types.
     */
    private static String summary(SettingsActivity settings, int key) {
        CharSequence summary = settings.findPreference(settings.getString(key)).getSummary();
        return summary == null ? null : summary.toString();
    }

    @Test
    public void settingsChangesActAtOnce() throws Exception {
        List<Map<String, String>> hits = new ArrayList<>();
        // The application's private tracker is replaced through reflection, so analytics hits are
        // collected in a list instead of being sent.
        Field tracker = FFTApplication.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(RuntimeEnvironment.getApplication(), new Tracker() {
            @Override
            public void send(Map<String, String> params) {
                hits.add(params);
            }
        });
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        CheckBoxPreference analytics = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_analytics));
        // Turning analytics on sends nothing, and turning it off sends one hit whose action is
        // "Disabled Analytics", which must be the first hit recorded.
        analytics.setChecked(true);
        assertTrue(hits.isEmpty());
        analytics.setChecked(false);
        assertEquals("Disabled Analytics", hits.get(0).get("action"));

        // Logger's private log directory locates the log file; deleting it first means a non-zero
        // length can only come from enabling logging in this test.
        Field dir = Logger.class.getDeclaredField("logDirectory");
        dir.setAccessible(true);
        File log = new File((String) dir.get(null), "fastfiletransfer.txt");
        log.delete();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_logging))).setChecked(true);
        assertTrue(log.length() > 0);

        ((ListPreference) settings.findPreference(settings.getString(R.string.pref_key_connectivity_mode))).setValue("wifi_direct");
        assertNull(ShadowDialog.getLatestDialog());
        ((ListPreference) settings.findPreference(settings.getString(R.string.pref_key_connectivity_mode))).setValue("wifi_tethering");
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.pref_tethering_warning), warning.getText().toString());
    }

    @Test
    public void okNeedsANameAndAPasswordOfEightCharacters() {
        // No credentials are stored, so the welcome dialog is showing.
        View dialog = ((DialogFragment) start().getSupportFragmentManager().findFragmentByTag("WelcomeDialog")).getView();
        EditText name = dialog.findViewById(R.id.name);
        EditText password = dialog.findViewById(R.id.password);
        Button ok = dialog.findViewById(R.id.positive_button);
        // OK is enabled only with a non-empty name and a password of at least eight characters:
        // "12345678" passes, "1234567" does not.
        assertFalse(ok.isEnabled());
        password.setText("12345678");
        assertFalse(ok.isEnabled()); // no name
        name.setText("Phone");
        assertTrue(ok.isEnabled());
        password.setText("1234567");
        assertFalse(ok.isEnabled());
        name.setText("");
        password.setText("");
        dialog.findViewById(R.id.neutral_button).performClick();
        // Generating a password while the name is empty still leaves OK disabled.
        assertFalse(ok.isEnabled()); // a generated password alone does not do
    }

    @Test
    public void upgradeButtonShowsTheStoredPriceOnlyOnceBillingAnsweredOne() {
        AppHost.credentials("Phone", "password1");
        Button upgrade = start().getFragment(2).getView().findViewById(R.id.upgrade);
        // Without SKU details or the debug flag, the button shows the offline text and stays
        // disabled.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_offline), upgrade.getText().toString());
        assertFalse(upgrade.isEnabled());

        DebugFlags.debug = true; // as after an earlier SKU answer in this process
        // A fresh activity started with the debug flag on shows the stored price of $1.99 and
        // enables the button.
        upgrade = start().getFragment(2).getView().findViewById(R.id.upgrade);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_buy_for_just) + " $1.99", upgrade.getText().toString());
        assertTrue(upgrade.isEnabled());
    }

    @Test
    public void upgradeSettingsRunsTheStepsOfTheVersionUpgradedFrom() {
        AppHost.credentials("Phone", "password1");
        // A first start writes the defaults: connectivity "wifi", last version 30, last Android
        // version equal to the running SDK, and no alert dialog.
        MainActivity activity = start(); // first install
        AppPreferences prefs = new AppPreferences(activity);
        assertEquals("wifi", prefs.getString(R.string.pref_key_connectivity_mode));
        assertEquals(30, prefs.getInt(R.string.pref_key_last_version));
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt(R.string.pref_key_last_android_version));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Starting from version 25, the migration keeps close-after-transfer and the stored
        // connectivity value, and shows the rating prompt meant for versions 20 to 29.
        prefs.putInt(R.string.pref_key_last_version, 25);
        prefs.putBoolean(R.string.pref_key_close_after_transfer, true);
        prefs.putString(R.string.pref_key_connectivity_mode, "wifi=separator=wifi_tethering");
        prefs.upgradeSettings();
        assertTrue(prefs.getBoolean(R.string.pref_key_close_after_transfer));
        assertEquals("wifi=separator=wifi_tethering", prefs.getString(R.string.pref_key_connectivity_mode));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // rating prompt for 20-29

        // Starting from version 21 with an older stored Android version, close-after-transfer is
        // reset to false and connectivity returns to "wifi".
        prefs.putInt(R.string.pref_key_last_version, 21);
        prefs.putInt(R.string.pref_key_last_android_version, Build.VERSION.SDK_INT - 1);
        prefs.upgradeSettings();
        assertFalse(prefs.getBoolean(R.string.pref_key_close_after_transfer));
        assertEquals("wifi", prefs.getString(R.string.pref_key_connectivity_mode)); // new Android version

        // With purchased_full written straight into the default shared preferences as true, the
        // test expects upgradeSettings to throw IndexOutOfBoundsException.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("purchased_full", true).commit();
        assertThrows(IndexOutOfBoundsException.class, prefs::upgradeSettings);
    }
}
