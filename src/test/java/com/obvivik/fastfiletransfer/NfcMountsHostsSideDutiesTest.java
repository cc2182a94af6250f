/*
 * Robolectric tests of MainActivity's side work. They cover the NFC message following the visible
 * Send sub-page, picking and storing document-tree mounts, and the Wi-Fi host serving a shared
 * file over HTTP on loopback. They also cover launch counting with the rating dialog, crash
 * logging, and ad requests after a transfer. Each test starts unpaid with cleared statics, and any
 * FFTService a test started is destroyed afterwards. Most tests reach the Send page through
 * shareFileOverWifi, which needs saved credentials, loopback Wi-Fi and a running service before
 * the activity starts.
 */
package com.obvivik.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.activities.SendFragment;
import com.obvivik.fastfiletransfer.engine.AdsState;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;
import com.obvivik.fastfiletransfer.picker.PickerDialog;
import com.obvivik.fastfiletransfer.picker.StorageMounts;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fastfiletransfer.views.VerticalViewPager;
import com.obvivik.fft2design.Views.TokenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import hotchemi.android.rate.AppRate;

/** NFC push, storage mounts, the connectivity host, and the side duties around launches and transfers. */
@RunWith(RobolectricTestRunner.class)
public class NfcMountsHostsSideDutiesTest {

    /**
     * Authority of the external-storage documents provider; the mount tests register their
     * provider under it so that tree URIs built with it resolve.
     */
    private static final String DOCS = "com.android.externalstorage.documents";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start the service, and destroyed again in stopService.
     */
    private FFTService service;

    /** The platform's external-storage documents provider: one folder, "Download", with nothing in it. */
    public static class DocumentsStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the requested projection, so the row always matches what the
            // caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Child-listing URIs end in /children, and the folder has no children, so those
            // queries get an empty cursor.
            if (uri.getPath().endsWith("/children"))
                return cursor;
            // Any other query describes the one folder: directory MIME type, name Download, id
            // primary:Download, and 0 in every other column, such as size or flags.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? DocumentsContract.Document.MIME_TYPE_DIR
                        : projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? "Download"
                        : projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? "primary:Download" : 0;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void unpaidAndFresh() throws Exception {
        // Billing records and the full-version flag live in statics, so each test begins unpaid.
        IabHelper.clearForTest();
        Edition.setFullVersion(false);
        // App statics outlive a test: the mount cache and the rating library's singleton start empty.
        clearStatic(StorageMounts.class, "mounts");
        clearStatic(AppRate.class, "singleton");
    }

    @After
    public void stopService() {
        // onDestroy is called directly because the service was built by Robolectric and is never
        // stopped through the system.
        if (service != null)
            service.onDestroy();
        // The logging test turns Logger on; switching it off here keeps later tests from writing
        // logs.
        Logger.setEnabled(false);
    }

    /**
     * Sets a static field to null through reflection; getDeclaredField needs the field to be
     * declared on owner itself, not inherited.
     */
    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the search string, ignoring case, so "..."
        // finds any label with three dots; the first match is returned, or null when there is
        // none.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static View rowOf(View view) {
        // Climbs from a label up to the RecyclerView's direct child, which is the row that takes
        // clicks; the view must lie inside a RecyclerView.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }


    /** Shares a file into the app, as another app's share sheet does, with Wi-Fi on loopback; the Send tab starts the host. */
    private MainActivity shareFileOverWifi() throws Exception {
        // Saved credentials keep the Welcome dialog away; the network and the service are set up
        // before the activity so it finds and binds them.
        AppHost.credentials("Dev", "password1");
        AppHost.wifiOnLoopback();
        service = AppHost.startService();
        // A plain file in Robolectric's external storage, shared by its file URI as the stream
        // extra.
        File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(file.toPath(), "hello over wifi".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // The Send page starts the host asynchronously, so the service gets up to 10 s to report
        // its config.
        AppHost.waitUntil(() -> service.getHostConfig() != null, 10000);
        return activity;
    }

    @Test
    public void nfcPushIsRefusedOnThisSdkWhileItsPayloadFollowsTheVisibleTransferPage() throws Exception {
        // Marks the NFC hardware and feature as present and the adapter as enabled, so only the
        // push check can make NFC unavailable.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = shareFileOverWifi();

        // Android Beam is gone on SDK 35 (isNdefPushEnabled is false), so setupNfc registers no callback and no NFC hint shows.
        assertFalse(activity.isNfcAvailable());
        assertNull(shadowOf(adapter).getNdefPushMessageCallback());
        // The window holds two views with the id nfc, and each must stay INVISIBLE.
        int hints = 0;
        for (View view : AppHost.views(activity.getWindow().getDecorView(), View.class))
            if (view.getId() == R.id.nfc) {
                hints++;
                assertEquals(View.INVISIBLE, view.getVisibility());
            }
        assertEquals(2, hints);

        // The message is private, so it is read by reflection after each change.
        Field message = MainActivity.class.getDeclaredField("ndefMessage");
        message.setAccessible(true);
        NdefRecord record = ((NdefMessage) message.get(activity)).getRecords()[0];
        // An absolute-URI record carries its string in the type field, which is why the type is
        // decoded below.
        assertEquals(NdefRecord.TNF_ABSOLUTE_URI, record.getTnf());
        // While the first Send sub-page shows, the message holds a Wi-Fi network string naming
        // TestNet with WPA security.
        assertTrue(new String(record.getType(), StandardCharsets.US_ASCII).startsWith("WIFI:T:WPA;S:TestNet;"));
        VerticalViewPager pages = AppHost.views(activity.getFragment(1).getView(), VerticalViewPager.class).get(0);
        // Switching the inner pager to page 1 without animation must swap the message to the
        // host's HTTP address.
        pages.setCurrentItem(1, false);
        Host.HostConfig host = service.getHostConfig();
        record = ((NdefMessage) message.get(activity)).getRecords()[0];
        assertEquals("http://127.0.0.1:" + host.port, new String(record.getType(), StandardCharsets.US_ASCII));
        // Setting null clears the field.
        activity.setNfcMessage(null);
        assertNull(message.get(activity));
    }

    @Test
    public void addMountStoresTheGrantedFolderAndTheStorageRootListsIt() throws Exception {
        // Registers the provider class under DOCS so that the mount's document URIs resolve.
        Robolectric.setupContentProvider(DocumentsStandIn.class, DOCS);
        // Grants read permission so the picker can list storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHost.credentials("Dev", "password1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.getFragment(1).getView(), activity.getString(R.string.transfer_choose_items)).performClick();
        // The picker appears as a dialog fragment tagged data_picker once the click has been
        // handled.
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("data_picker") != null, 5000);
        PickerDialog picker = (PickerDialog) activity.getSupportFragmentManager().findFragmentByTag("data_picker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // The "..." row leads up to the storage root, which offers the option to add a mount.
        AppHost.waitUntil(() -> find(dialog, "...") != null, 10000);
        rowOf(find(dialog, "...")).performClick();
        String addMount = activity.getString(R.string.data_picker_page_files_add_mount);
        AppHost.waitUntil(() -> find(dialog, addMount) != null, 10000);
        rowOf(find(dialog, addMount)).performClick();

        // Adding a mount starts the system tree picker for a result, with request code 56778.
        ShadowActivity.IntentForResult treePicker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, treePicker.intent.getAction());
        assertEquals(56778, treePicker.requestCode);
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Download");
        // Delivers a successful result carrying a tree URI for Download, as the system picker
        // returns it.
        shadowOf(activity).receiveResult(treePicker.intent, Activity.RESULT_OK, new Intent().setData(tree));

        // The stored mount is the document URI of the tree's root document, not the tree URI
        // itself.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Download").toString(),
                new AppPreferences(app).getString(R.string.pref_key_storage_mounts));
        // Into internal storage and back up to the root, which now lists the mount under its name.
        rowOf(find(dialog, activity.getString(R.string.data_picker_page_files_int_storage))).performClick();
        AppHost.waitUntil(() -> find(dialog, "...") != null, 10000);
        rowOf(find(dialog, "...")).performClick();
        // The root then lists the mount under the display name the provider gives, Download.
        AppHost.waitUntil(() -> find(dialog, "Download") != null, 10000);
    }

    @Test
    public void mountListIsStoredJoinedAndDropsWhatNoLongerExists() throws Exception {
        Robolectric.setupContentProvider(DocumentsStandIn.class, DOCS);
        // An existing folder, so its file URI passes the existence check.
        File kept = app.getFilesDir();
        String tree = DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Download"), "primary:Download").toString();
        AppPreferences prefs = new AppPreferences(app);
        // Three mounts joined with ";;;": an existing folder, a path that does not exist, and the
        // Download tree.
        prefs.putString(R.string.pref_key_storage_mounts, Uri.fromFile(kept) + ";;;file:///gone/away;;;" + tree);

        assertEquals(2, StorageMounts.getMounts(app).size());
        // Adding a mount that is already listed, here the tree at index 1, stores no second copy.
        StorageMounts.addMount(app, StorageMounts.getMounts(app).get(1));
        File added = app.getCacheDir();
        // A new folder is appended at the end.
        StorageMounts.addMount(app, DocumentFile.fromFile(added));
        // The stored string is rewritten in its original order, without the dropped entry and
        // without a duplicate.
        assertEquals(Uri.fromFile(kept) + ";;;" + tree + ";;;" + Uri.fromFile(added),
                prefs.getString(R.string.pref_key_storage_mounts));
    }

    @Test
    public void wifiHostServesOnTheCurrentNetworkAndItsAddressIsShown() throws Exception {
        MainActivity activity = shareFileOverWifi();
        Host.HostConfig host = service.getHostConfig();
        // Both values come from wifiOnLoopback.
        assertEquals("127.0.0.1", host.ip);
        assertEquals("TestNet", host.ssid);
        ArrayList<String> tokens = new ArrayList<>();
        // The Send page shows the network name and the address:port in TokenViews; the first token
        // text of each is collected.
        for (TokenView view : AppHost.views(activity.getFragment(1).getView(), TokenView.class))
            tokens.add(view.getToken1Text());
        assertTrue(tokens.contains("TestNet"));
        assertTrue(tokens.contains("127.0.0.1:" + host.port));

        String[] got = new String[1];
        // The request runs on its own thread so that waitUntil can keep idling the main looper
        // while the server answers.
        Thread client = new Thread(() -> {
            try {
                // Path /1 serves the shared file, as the body assertion checks.
                HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + host.port + "/1").openConnection();
                try (InputStream in = http.getInputStream()) {
                    got[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                // An exception's text makes the assertion fail and shows the cause.
                got[0] = e.toString();
            }
        });
        client.start();
        AppHost.waitUntil(() -> !client.isAlive(), 10000);
        assertEquals("hello over wifi", got[0]);
    }

    @Test
    public void launchesAreCountedAnUpgradeFromTwentyFiveAsksForARatingAndLoggingKeepsCrashes() throws Exception {
        // The JVM-wide default handler is swapped for a recorder and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // The crash logging installed at launch must hand each error on to this handler, as
        // asserted further down.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            AppHost.credentials("Dev", "password1");
            AppPreferences prefs = new AppPreferences(app);
            // Logging is on, the last seen version is 25, and the installed versionCode is set to
            // 30 below, so the launch sees an upgrade.
            prefs.putBoolean(R.string.pref_key_logging, true);
            prefs.putInt(R.string.pref_key_last_version, 25);
            // Installed over version 25 by version 30.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 30;
            Field dir = Logger.class.getDeclaredField("logDirectory");
            dir.setAccessible(true);
            // The log file sits in Logger's private logDirectory; deleting it first means only
            // this run's output is checked.
            File log = new File((String) dir.get(null), "fastfiletransfer.txt");
            log.delete();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The rating dialog must show on this first launch after the upgrade.
            AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(rating.isShowing());
            assertEquals(app.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rating).getTitle().toString());
            // The Send tab is up; the tutorial stays off (Tutorial.isTutorialEnabled is false).
            assertTrue(AppHost.views(activity.getWindow().getDecorView(), ShowcaseView.class).isEmpty());
            // A second launch shows no new dialog, while the rating library records two launches
            // in its own preferences.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(rating, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(2, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));

            // An uncaught exception on a fresh thread goes to the default handler; join waits
            // until the log has been written.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
            assertEquals("boom", handedOn[0].getMessage());
            String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // The log must hold a device header and the crash with its type and message.
            assertTrue(written.contains("Model: robolectric"));
            assertTrue(written.contains("An exception occurred on thread"));
            assertTrue(written.contains("IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void afterATransferAnInterstitialIsAskedForEvenWhenPaidAndClosingInsteadExits() throws Exception {
        // A recorded purchase, which billing sees once the activity starts, turns on the full
        // version.
        IabHelper.recordPurchaseForTest("full_version");
        MainActivity activity = shareFileOverWifi();
        AppHost.waitUntil(Edition::isFullVersion, 5000);
        FFTService.ServiceListener listener = ((SendFragment) activity.getFragment(1)).getServiceListener();
        // Baseline count, since earlier tests may already have requested ads.
        int asked = AdsState.interstitialRequestsForTest();

        // One client came and went: the licence stand-in refuses, so even the paid edition asks for the ad.
        listener.onClientCountChanged(1, false);
        // Going from one client to none with the flag true ends a transfer, which triggers exactly
        // one interstitial request.
        listener.onClientCountChanged(0, true);
        assertEquals(asked + 1, AdsState.interstitialRequestsForTest());

        // With close-after-transfer on, the same ending finishes the activity and requests no ad.
        new AppPreferences(app).putBoolean(R.string.pref_key_close_after_transfer, true);
        listener.onClientCountChanged(1, false);
        listener.onClientCountChanged(0, true);
        assertEquals(asked + 1, AdsState.interstitialRequestsForTest());
        assertTrue(activity.isFinishing());
    }
}
