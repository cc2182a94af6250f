/*
 * Exercises the sending side of the app under Robolectric: choosing items in the picker dialog,
 * serving them over HTTP on loopback to a simulated browser, and taking them in by share intent or
 * drag and drop. Each test starts the service and MainActivity, hands files to the Send page and
 * reads the address and port back from that page's token views. It then sends raw HTTP/1.1
 * requests from a thread pool while the main thread keeps working, and parses the replies with
 * small head, body, chunk and gzip helpers. MediaProvider replaces the media store with in-memory
 * tables, and the last picker test diverts AsyncTask work into a list that runQueued drains on a
 * worker thread, so the test controls when loads finish and when their results reach the main
 * thread.
 */
package com.obvivik.fastfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.picker.PickerDialog;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fft2design.Views.QRInstructionView;
import com.obvivik.fft2design.Views.QRView;
import com.obvivik.fft2design.Views.TextRow;
import com.obvivik.fft2design.Views.TokenView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/** Pick files, send them to a browser, share them into the app, drop them on the Send page. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Client sockets run on this pool so the test thread stays free to wait while the main looper
     * runs; the cached pool grows as concurrent downloads need threads.
     */
    private static final ExecutorService CLIENTS = Executors.newCachedThreadPool();
    /**
     * A user agent the server treats as iOS, which changes routing and the index page in
     * routesSingleFileIosVideoHeadAndUnknownIndex.
     */
    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1";

    /** The media provider's tables as a test fills them: rows inserted per content URI. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows per URI in insertion order; nothing is ever removed, since delete and update do
         * nothing.
         */
        private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Each insert appends the values under the exact URI and returns that URI unchanged, not a
         * row URI with an id.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { tables.computeIfAbsent(uri, k -> new ArrayList<>()).add(values); return uri; }
        /**
         * Selection, arguments and sort order are ignored: every row of the URI comes back in
         * insertion order, holding only the requested columns. A column the row lacks becomes
         * null, since ContentValues.get returns null for an absent key.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : tables.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The external storage root, set in setUp; every file helper writes here.
     */
    private File dir;

    /**
     * Each test starts in the free edition with no purchases, fixed credentials and loopback
     * Wi-Fi; the routes test relies on the free edition for its upgrade-alert link.
     */
    @Before
    public void setUp() throws Exception {
        IabHelper.clearForTest();
        Edition.setFullVersion(false);
        AppHost.credentials("Phone", "secret123");
        AppHost.wifiOnLoopback();
        dir = Environment.getExternalStorageDirectory();
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File file(String name) throws Exception {
        // The default content is "content of " plus the name, so small.txt holds the 20 bytes
        // "content of small.txt" that the Content-Length check expects.
        return file(name, ("content of " + name).getBytes());
    }

    private static View withText(View root, String text) {
        // contentEquals compares the characters, so styled text such as a Spannable still matches;
        // the first match in traversal order wins.
        for (TextView v : AppHost.views(root, TextView.class))
            if (text.contentEquals(v.getText()))
                return v;
        // A missing text fails the test at once instead of returning null.
        throw new AssertionError("no view shows " + text);
    }

    private static List<String> tokens(View root) {
        List<String> texts = new ArrayList<>();
        // Both texts of every TokenView, in order; entries may be null, which send allows for.
        for (TokenView v : AppHost.views(root, TokenView.class)) {
            texts.add(v.getToken1Text());
            texts.add(v.getToken2Text());
        }
        return texts;
    }

    private static List<String> qrCodes(View root) throws Exception {
        List<String> texts = new ArrayList<>();
        for (QRView v : AppHost.views(root, QRView.class)) {
            // The QRView's first child is an ImageView, and its drawable's private bitmap field
            // holds the rendered code.
            Bitmap bitmap = ReflectionHelpers.getField(((ImageView) v.getChildAt(0)).getDrawable(), "bitmap");
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // ARGB pixels become luminance and then a black-and-white matrix for the reader.
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
            // PURE_BARCODE tells the reader that the image holds only the code, upright and with
            // no surroundings; a failed decode throws and fails the test.
            texts.add(new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
        }
        return texts;
    }

    /**
     * Display names come from each source's getFileName with the application context, in list
     * order.
     */
    private static List<String> names(SendingDataSourceList list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getSource(i).getFileName(RuntimeEnvironment.getApplication()));
        return names;
    }

    /** Sends a request from another thread while the main looper runs; returns all the server wrote. */
    private static byte[] fetch(int port, String method, String path, String userAgent) throws Exception {
        // A minimal request: the request line, Host and User-Agent, then the blank line; there is
        // no body, so it is valid for both HEAD and GET.
        String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUser-Agent: " + userAgent + "\r\n\r\n";
        // The socket work runs on a pool thread while this thread waits, so the service's
        // main-thread work goes on until the answer is complete.
        Future<byte[]> response = CLIENTS.submit(() -> {
            try (Socket socket = AppHost.connect(port)) {
                socket.getOutputStream().write(request.getBytes());
                return AppHost.readAll(socket.getInputStream());
            }
        });
        // Up to 20000 ms; get then returns the bytes, or rethrows a client failure wrapped in
        // ExecutionException.
        AppHost.waitUntil(response::isDone, 20000);
        return response.get();
    }

    private static byte[] fetch(int port, String path) throws Exception {
        // The default is a GET with a desktop browser's user agent, which the server does not
        // treat as iOS.
        return fetch(port, "GET", path, "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0");
    }

    private static String head(byte[] response) {
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets and
        // body can cut the raw array at the same place.
        String text = new String(response, StandardCharsets.ISO_8859_1);
        // Everything before the first blank line; a response without one throws.
        return text.substring(0, text.indexOf("\r\n\r\n"));
    }

    private static byte[] body(byte[] response) {
        // The head's length plus the 4 bytes of CR LF CR LF gives the offset of the first body
        // byte.
        int start = head(response).length() + 4;
        return Arrays.copyOfRange(response, start, response.length);
    }

    private static byte[] unchunk(byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int pos = 0;
        while (true) {
            int lineEnd = text.indexOf("\r\n", pos);
            // Each chunk starts with its size in hex on its own line, for example "14" for 20
            // bytes; the terminating chunk has size 0 and ends the loop, and anything after it is
            // ignored.
            int size = Integer.parseInt(text.substring(pos, lineEnd).trim(), 16);
            if (size == 0)
                return out.toByteArray();
            // Data is copied from the byte array, not the string, so binary content stays exact.
            out.write(body, lineEnd + 2, size);
            // Skips the size line's CR LF, the data, and the CR LF that closes each chunk.
            pos = lineEnd + 2 + size + 2;
        }
    }

    private static String gunzip(byte[] data) throws Exception {
        // Decompresses the whole stream and decodes it as UTF-8, for the gzipped index page and
        // stylesheet.
        return new String(AppHost.readAll(new GZIPInputStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
    }

    /** Asks for the first file at once, but reads the answer only once the latch opens. */
    private static Future<byte[]> slowDownload(int port, CountDownLatch read) {
        return CLIENTS.submit(() -> {
            // A direct socket opened on the pool thread, not through the connect helper.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // The request goes out at once, so the server starts writing the file.
                socket.getOutputStream().write("GET /0 HTTP/1.1\r\nHost: x\r\nUser-Agent: Firefox\r\n\r\n".getBytes());
                // Not reading lets the response fill the socket buffers, so a file far larger than
                // them stays mid-transfer, with a client counted and progress shown, until the
                // latch opens.
                read.await();
                return AppHost.readAll(socket.getInputStream());
            }
        });
    }

    /** Sends the files as the Files tab's "send" does; returns the port shown on the Send page. */
    private static int send(MainActivity activity, File... files) throws Exception {
        // Each file becomes a FileSendingDataSource in the given order, which is the order of the
        // /0, /1 indices the server answers to.
        List<SendingDataSource> sources = new ArrayList<>();
        for (File file : files)
            sources.add(new FileSendingDataSource(file));
        activity.sendFiles(sources);
        View page = activity.getFragment(1).getView();
        // The network name showing among the page's tokens marks the sending setup as done; the
        // wait lasts up to 15000 ms.
        AppHost.waitUntil(() -> tokens(page).contains("TestNet"), 15000);
        for (String token : tokens(page))
            if (token != null && token.startsWith("127.0.0.1:"))
                return Integer.parseInt(token.substring(10));
        // Without an address token the test fails and lists the tokens it saw.
        throw new AssertionError("no address token: " + tokens(page));
    }

    @Test
    public void pickerPagesSelectSwipeOkCancelAndClear() throws Exception {
        // Read access to storage is granted so that the Files page can list the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = file("pic.jpg");
        File video = file("vid.mp4");
        file("a.txt");
        // The in-memory provider answers for the media authority, so the Pictures and Video pages
        // read the rows inserted next.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ContentValues pictureRow = new ContentValues();
        pictureRow.put(MediaStore.MediaColumns._ID, 1);
        pictureRow.put(MediaStore.MediaColumns.DISPLAY_NAME, "pic.jpg");
        pictureRow.put(MediaStore.MediaColumns.DATA, picture.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictureRow);
        // The video row copies the picture row, keeping its _ID, and replaces only the name and
        // the path.
        ContentValues videoRow = new ContentValues(pictureRow);
        videoRow.put(MediaStore.MediaColumns.DISPLAY_NAME, "vid.mp4");
        videoRow.put(MediaStore.MediaColumns.DATA, video.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoRow);
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.name = "Notes";
        // publicSourceDir points at a real file; the app is later sent as notes.apk, named after
        // that file.
        app.applicationInfo.publicSourceDir = file("notes.apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

        FFTService service = AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = openPicker(activity).getDialog().getWindow().getDecorView();
        Map<String, RecyclerView> pages = new HashMap<>();
        // Pages are keyed by adapter class name; the wait ends once all five exist and each list
        // has rows, the Files page more than one, since the folder holds several files.
        AppHost.waitUntil(() -> {
            for (RecyclerView v : AppHost.views(dialog, RecyclerView.class))
                pages.put(v.getAdapter().getClass().getSimpleName(), v);
            return pages.size() == 5 && pages.get("AppsAdapter").getChildCount() > 0 && pages.get("VideoAdapter").getChildCount() > 0
                    && pages.get("PicturesAdapter").getChildCount() > 0 && pages.get("FileListAdapter").getChildCount() > 1;
        }, 10000);

        // each page lists what the device holds; checking a row selects it
        String[][] rows = {{"FileListAdapter", "a.txt"}, {"PicturesAdapter", "pic.jpg"}, {"VideoAdapter", "vid.mp4"}, {"AppsAdapter", "Notes"}};
        for (String[] row : rows) {
            // Checking the box on the row that shows each name selects that item: four pages, four
            // selections.
            row(pages.get(row[0]), row[1]).findViewById(R.id.selected_box).performClick();
        }
        // The Selected page lists the four choices in the order they were checked, a.txt first.
        withText(dialog, activity.getString(R.string.data_picker_page_selected)).performClick();
        // A condition that is already true, with no time limit, used here to let pending
        // main-thread work run before the count is read.
        AppHost.waitUntil(() -> true, 0);
        RecyclerView selected = pages.get("SelectedAdapter");
        assertEquals(4, selected.getAdapter().getItemCount());
        assertEquals("a.txt", ((TextView) selected.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        // a swipe removes the row, and the Files page unchecks it
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(selected.getItemDecorationAt(0), "mCallback");
        // Swiping the first row, a.txt, toward the end removes it from the selection.
        swipe.onSwiped(selected.getChildViewHolder(selected.getChildAt(0)), ItemTouchHelper.END);
        AppHost.waitUntil(() -> true, 0);
        assertEquals(3, selected.getAdapter().getItemCount());
        // The row view sits two levels above the name's TextView, and its check box must now be
        // clear.
        View fileRow = (View) withText(pages.get("FileListAdapter"), "a.txt").getParent().getParent();
        assertFalse(((CheckBox) fileRow.findViewById(R.id.selected_box)).isChecked());

        // OK hands the selection to the Send page, which hands it to the service and starts sending
        withText(dialog, activity.getString(R.string.ok)).performClick();
        // The service reports a host config once sending has started; the data source keeps the
        // remaining three in order, with the app named by its package file.
        AppHost.waitUntil(() -> service.getHostConfig() != null, 15000);
        assertEquals(FFTService.ServiceState.Send, service.getState());
        assertEquals(Arrays.asList("pic.jpg", "vid.mp4", "notes.apk"), names(service.getDataSource()));

        // reopened, the picker shows the selection; Clear empties it, Cancel keeps the sent list
        AppHost.views(activity.getFragment(1).getView(), TextRow.class).get(0).performClick();
        // The first TextRow on the Send page was tapped to reopen the picker, which comes back
        // with the current selection.
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("data_picker") != null, 5000);
        PickerDialog again = (PickerDialog) activity.getSupportFragmentManager().findFragmentByTag("data_picker");
        assertEquals(3, again.getSelectedSources().size());
        withText(again.getDialog().getWindow().getDecorView(), activity.getString(R.string.data_picker_selection_clear)).performClick();
        assertEquals(0, again.getSelectedSources().size());
        // Cancel closes the dialog without changing what the service sends, so the three items
        // stay.
        withText(again.getDialog().getWindow().getDecorView(), activity.getString(android.R.string.cancel)).performClick();
        AppHost.waitUntil(() -> true, 0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("data_picker"));
        assertEquals(3, service.getDataSource().getCount());
    }

    @Test
    public void pickedFolderKeepsItsUriThroughThePickersSavedState() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A folder holding one file; the Files page shows it as a row named album.
        File album = new File(dir, "album");
        album.mkdirs();
        Files.write(new File(album, "x.jpg").toPath(), "x".getBytes());
        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PickerDialog picker = openPicker(activity);
        View dialog = picker.getDialog().getWindow().getDecorView();
        AppHost.waitUntil(() -> AppHost.views(dialog, TextView.class).stream().anyMatch(v -> "album".contentEquals(v.getText())), 10000);
        // Checking the folder's box selects the folder itself, as one source.
        row(dialog, "album").findViewById(R.id.selected_box).performClick();
        AppHost.waitUntil(() -> picker.getSelectedSources().size() == 1, 10000);

        // the dialog's state, written out and read back as when the system recreates the app
        Bundle state = new Bundle();
        // The state goes through a real Parcel, written and then rewound to position 0 before
        // reading, so the sources must survive parcelling, not just sit in a Bundle.
        picker.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // The dialog's class loader is needed to rebuild the app's Parcelable classes; the list is
        // stored under the key selected_items.
        List<SendingDataSource> restored = parcel.readBundle(PickerDialog.class.getClassLoader()).getParcelableArrayList("selected_items");
        // The restored list must equal the one that was picked, folder included.
        assertEquals(picker.getSelectedSources(), restored);
    }

    @Test
    public void sendToBrowserServesPagesFilesZipAndResourcesWithProgressAndDone() throws Exception {
        // 16 << 20 is 16 MiB, 16777216 zero bytes, large enough for the slow download to stay in
        // progress.
        File big = file("big.bin", new byte[16 << 20]);
        File small = file("small.txt");
        FFTService service = AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int port = send(activity, big, small);
        View page = activity.getFragment(1).getView();
        assertEquals(FFTService.ServiceState.Send, service.getState());
        // The page shows the network name, the fixed proprietary-password text and the address
        // with its port.
        assertTrue(tokens(page).containsAll(Arrays.asList("TestNet", activity.getString(R.string.transfer_password_proprietary), "127.0.0.1:" + port)));
        String codes = qrCodes(page).toString();
        // The decoded codes must include a Wi-Fi code naming TestNet with address and port fields,
        // and a web link to the server followed by a fragment.
        assertTrue(codes, codes.contains("S:TestNet;") && codes.contains("A:127.0.0.1;N:" + port + ";") && codes.contains("http://127.0.0.1:" + port + "#"));

        // a slow download shows one client and its progress, then "done"
        CountDownLatch read = new CountDownLatch(1);
        Future<byte[]> download = slowDownload(port, read);
        // The clients count is the value view in the same row as the Clients label.
        TextView clients = ((View) withText(page, activity.getString(R.string.transfer_clients)).getParent()).findViewById(R.id.value);
        TextView completed = page.findViewById(R.id.progress_completed);
        // One client connected and a completed amount other than "0 B" mean progress is moving
        // while the client holds back.
        AppHost.waitUntil(() -> clients.getText().toString().equals("1") && !completed.getText().toString().equals("0 B"), 10000);
        read.countDown();
        AppHost.waitUntil(download::isDone, 20000);
        // Once the latch lets the client read, the body is the full 16 MiB.
        assertEquals(16 << 20, body(download.get()).length);
        AppHost.waitUntil(() -> activity.getString(R.string.transfer_succeeded).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After the download the count drops back to 0, alongside the success toast.
        assertEquals("0", clients.getText().toString());

        // the index page, gzipped, links every file
        byte[] index = fetch(port, "/");
        // The index page is sent gzip-encoded, and each file links to its index in send order.
        assertTrue(head(index).contains("Content-Encoding: gzip"));
        String html = gunzip(body(index));
        assertTrue(html.contains("href=\"/0\">big.bin") && html.contains("href=\"/1\">small.txt"));

        byte[] second = fetch(port, "/1");
        assertTrue(head(second).startsWith("HTTP/1.1 200 OK"));
        // A single file is sent as an attachment under its own name, with its exact length.
        assertTrue(head(second).contains("Content-Disposition: attachment; filename=\"small.txt\""));
        assertTrue(head(second).contains("Content-Length: 20"));
        assertEquals("content of small.txt", new String(body(second)));

        byte[] zip = fetch(port, "/zip");
        // The zip of all files is streamed chunked, since no length is known in advance; unchunk
        // removes the framing before the zip is read.
        assertTrue(head(zip).contains("Transfer-Encoding: chunked"));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(unchunk(body(zip))));
        // Entries follow the send order, each with its full content, and no third entry follows.
        assertEquals("big.bin", entries.getNextEntry().getName());
        assertEquals(16 << 20, AppHost.readAll(entries).length);
        assertEquals("small.txt", entries.getNextEntry().getName());
        assertEquals("content of small.txt", new String(AppHost.readAll(entries)));
        assertNull(entries.getNextEntry());

        byte[] css = fetch(port, "/css.css");
        // The stylesheet is the bundled bootstrap.css asset, served gzipped.
        assertEquals(new String(AppHost.readAll(activity.getAssets().open("bootstrap.css")), StandardCharsets.UTF_8), gunzip(body(css)));
        byte[] favicon = fetch(port, "/favicon.png");
        assertTrue(head(favicon).contains("Content-Type: image/png"));
        // The favicon body starts with the PNG signature bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(body(favicon), 4));
    }

    @Test
    public void aDownloadStoppedByAModeChangeLeavesNoProgressBehind() throws Exception {
        FFTService service = AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int port = send(activity, file("big.bin", new byte[16 << 20]));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        CountDownLatch read = new CountDownLatch(1);
        Future<byte[]> download = slowDownload(port, read);
        // Notification 1's text starts with "Sending " once the download is under way.
        AppHost.waitUntil(() -> shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT).startsWith("Sending "), 10000);
        // The Receive page's "No" while the download runs: the service stops its senders.
        service.setState(FFTService.ServiceState.ReceiveHTTP, true);
        // The client is released only after the mode change and reads what the server wrote before
        // stopping.
        read.countDown();
        AppHost.waitUntil(download::isDone, 20000);
        String waiting = activity.getString(R.string.notification_waiting_for_client);
        // No download progress may remain: the notification returns to the waiting-for-client
        // text.
        AppHost.waitUntil(() -> waiting.equals(shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT)), 5000);
    }

    @Test
    public void aFileGoneAfterTheIndexPageIsReportedAsUnreadable() throws Exception {
        File gone = file("gone.txt");
        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int port = send(activity, gone, file("kept.txt"));
        // The index still lists gone.txt at /0, since it is fetched before the file is deleted.
        assertTrue(gunzip(body(fetch(port, "/"))).contains("href=\"/0\">gone.txt"));
        gone.delete();
        // The response itself is not checked; the failure has to appear as the CannotReadData
        // toast.
        fetch(port, "/0");
        String unreadable = new FFTError(FFTError.ErrorType.CannotReadData).getMessage(activity);
        AppHost.waitUntil(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void routesSingleFileIosVideoHeadAndUnknownIndex() throws Exception {
        File clip = file("clip.mp4");
        File note = file("note.txt");
        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // one file: every path gets the file itself, except on iOS, which gets the index page
        int port = send(activity, clip);
        assertTrue(head(fetch(port, "/anything")).contains("filename=\"clip.mp4\""));
        // An iOS client asking for / gets the gzipped index page instead.
        assertTrue(gunzip(body(fetch(port, "GET", "/", IPHONE))).contains("href=\"/0\">clip.mp4"));
        // HEAD / with a single video gives the file's video type and no body.
        byte[] headOne = fetch(port, "HEAD", "/", "Firefox");
        assertTrue(head(headOne).contains("Content-Type: video/mp4"));
        assertEquals(0, body(headOne).length);

        // two files: iOS gets videos as a renamed zip, the video alert and no "download all"
        send(activity, clip, note);
        // The second send's port is not read: requests still go to the first port, so the server
        // must keep it when the list changes. iOS sees the video alert and no upgrade-alert link
        // for download all.
        String iosIndex = gunzip(body(fetch(port, "GET", "/", IPHONE)));
        assertTrue(iosIndex.contains(activity.getString(R.string.html_download_ios_alert)));
        assertFalse(iosIndex.contains("showUpgradeAlert(); return false;"));
        // A desktop browser in this free edition gets the download-all link that shows the upgrade
        // alert.
        assertTrue(gunzip(body(fetch(port, "/"))).contains("onclick=\"showUpgradeAlert(); return false;\""));
        String iosVideo = head(fetch(port, "GET", "/0", IPHONE));
        // On iOS a video at /0 comes as application/zip under a renamed file name, while other
        // clients get clip.mp4.
        assertTrue(iosVideo.contains("filename=\"clip.fake-zip-rename-to-mp4.zip\"") && iosVideo.contains("Content-Type: application/zip"));
        assertTrue(head(fetch(port, "/0")).contains("filename=\"clip.mp4\""));

        // HEAD answers with heads only, 404 for what is not a number
        String headIndex = head(fetch(port, "HEAD", "/", "Firefox"));
        // HEAD / with two files gives the index page's headers, uncompressed.
        assertTrue(headIndex.contains("Content-Type: text/html; charset=utf-8") && headIndex.contains("Content-Encoding: identity"));
        byte[] headNote = fetch(port, "HEAD", "/1", "Firefox");
        assertTrue(head(headNote).contains("filename=\"note.txt\""));
        assertEquals(0, body(headNote).length);
        // A path that is not a number gets 404.
        assertTrue(head(fetch(port, "HEAD", "/x", "Firefox")).startsWith("HTTP/1.1 404 NOT FOUND"));

        // an unknown index redirects to this server's own index page
        String redirect = head(fetch(port, "/7"));
        // Only /0 and /1 exist, so /7 is redirected to the root of this same address and port.
        assertTrue(redirect.startsWith("HTTP/1.1 307 TEMPORARY REDIRECT"));
        assertTrue(redirect.contains("Location: http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void sharedFilesOpenSendTabAtLaunchAndThroughNewIntent() throws Exception {
        File a = file("a.txt");
        File b = file("b.txt");
        File c = file("c.txt");
        // the app's own private file is refused; a shared folder skips an entry it cannot list
        File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "private".getBytes());
        File folder = new File(dir, "shared");
        folder.mkdirs();
        Files.write(new File(folder, "d.txt").toPath(), "d".getBytes());
        // A symbolic link to a missing target is an entry the folder walk cannot read, and it is
        // skipped.
        Files.createSymbolicLink(new File(folder, "gone").toPath(), new File(folder, "missing").toPath());
        FFTService service = AppHost.startService();
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(secret), Uri.fromFile(folder))));
        // The activity is launched with the share intent, as when another app shares into it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        AppHost.waitUntil(() -> service.getHostConfig() != null, 15000);
        // The pager stands on page 1, the Send page, and the service sends the two files plus the
        // folder's file, named by its path under the storage root.
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(FFTService.ServiceState.Send, service.getState());
        assertEquals(Arrays.asList("a.txt", "b.txt", "/shared/d.txt"), names(service.getDataSource()));

        // A later single-item share replaces the whole list with c.txt instead of appending to it,
        // and keeps the Send page showing.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(c)));
        AppHost.waitUntil(() -> names(service.getDataSource()).equals(Arrays.asList("c.txt")), 5000);
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void dropOnSendPageSetsTheSourceAndStartsSending() throws Exception {
        File a = file("a.txt");
        File b = file("b.txt");
        FFTService service = AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Two file URIs in one ClipData, as a drag from another app would carry.
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        View page = activity.getFragment(1).getView();
        // The page first sees the drag start with the clip's description, then the drop with its
        // data; both URIs become the data source, in order.
        page.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
        page.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        AppHost.waitUntil(() -> service.getHostConfig() != null, 15000);
        assertEquals(FFTService.ServiceState.Send, service.getState());
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(service.getDataSource()));
    }

    /** Runs the first count pieces of background work the app queued, on another thread, without running the main looper. */
    private static void runQueued(List<Runnable> queue, int count) throws Exception {
        // The batch is copied and removed from the queue before running, so work the batch itself
        // queues is appended to what is left and waits for a later call.
        List<Runnable> batch = new ArrayList<>(queue.subList(0, count));
        queue.subList(0, count).clear();
        // A separate thread runs the work and join waits for it, so the main looper never runs and
        // any results posted to it stay pending.
        Thread worker = new Thread(() -> batch.forEach(Runnable::run));
        worker.start();
        worker.join();
    }

    /** The row of a picker list that shows the text. */
    private static View row(View root, String text) {
        View item = withText(root, text);
        // Climbs from the text view to the child directly inside the RecyclerView, the row whose
        // check box or click the tests use.
        while (!(item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        return item;
    }

    /** Opens the picker from the Send page's "choose items". */
    private static PickerDialog openPicker(MainActivity activity) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The Send page's choose-items text opens the picker, which is then found by its fragment
        // tag data_picker.
        withText(activity.getFragment(1).getView(), activity.getString(R.string.transfer_choose_items)).performClick();
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("data_picker") != null, 5000);
        return (PickerDialog) activity.getSupportFragmentManager().findFragmentByTag("data_picker");
    }

    @Test
    public void pickerPagesTakeTheirLoadsOnTheMainThreadAndClearWorksBeforeTheyExist() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        new File(dir, "sub").mkdirs();
        file("sub/inner.txt");
        new File(dir, "other").mkdirs();
        file("other/note.txt");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns._ID, 1);
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "pic.jpg");
        media.put(MediaStore.MediaColumns.DATA, file("pic.jpg").getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        // The same row is inserted for pictures and for videos, so both pages have an item.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.publicSourceDir = file("notes.apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        List<Runnable> queue = Collections.synchronizedList(new ArrayList<>());
        // AsyncTask background work is collected in the list instead of being run, so each load
        // runs only when runQueued is called.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);

        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        withText(activity.getFragment(1).getView(), activity.getString(R.string.transfer_choose_items)).performClick();
        // Pending transactions run at once, so the dialog exists right after the tap without the
        // looper running.
        activity.getSupportFragmentManager().executePendingTransactions();
        PickerDialog picker = (PickerDialog) activity.getSupportFragmentManager().findFragmentByTag("data_picker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // Clear, tapped as the picker shows, before its pages are laid out
        withText(dialog, activity.getString(R.string.data_picker_selection_clear)).performClick();
        // Clear before any page exists leaves the selection empty and does not fail.
        assertTrue(picker.getSelectedSources().isEmpty());

        // the pages start loading; what the loads found shows only once handed to the main thread
        shadowOf(Looper.getMainLooper()).idle();
        // Idling let the pages start and queue their loads; the pages are gathered by adapter
        // name.
        Map<String, RecyclerView> pages = new HashMap<>();
        for (RecyclerView v : AppHost.views(dialog, RecyclerView.class))
            pages.put(v.getAdapter().getClass().getSimpleName(), v);
        // All queued loads run, but their results wait on the main thread, so every page is still
        // empty.
        runQueued(queue, queue.size());
        for (Map.Entry<String, RecyclerView> page : pages.entrySet())
            assertEquals(page.getKey(), 0, page.getValue().getAdapter().getItemCount());
        // Idling delivers the results, and pictures, videos and apps now show items.
        shadowOf(Looper.getMainLooper()).idle();
        for (String loaded : new String[]{"PicturesAdapter", "VideoAdapter", "AppsAdapter"})
            assertTrue(loaded, pages.get(loaded).getAdapter().getItemCount() > 0);

        // a folder tapped while the one tapped before still loads: the load of the one left is not shown
        runQueued(queue, queue.size());
        RecyclerView files = pages.get("FileListAdapter");
        // The other row is taken before sub is tapped, because tapping sub changes the list.
        View other = row(files, "other");
        row(files, "sub").performClick();
        other.performClick();
        // Only the first queued load, the one for sub, runs and is delivered; other was tapped
        // later, so that result is dropped and the list stays empty.
        runQueued(queue, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, files.getAdapter().getItemCount());
        // The rest, the load for other, then fills the list with two rows, one showing note.txt;
        // row fails if it is missing.
        runQueued(queue, queue.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, files.getAdapter().getItemCount());
        row(files, "note.txt");
    }

    @Test
    public void qrRowOfTheSendPageDrawsItsRevealOverlay() throws Exception {
        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        send(activity, file("a.txt"));
        // The page is drawn once before and once during the reveal, each time onto a bitmap of its
        // own size.
        QRInstructionView qr = AppHost.views(activity.getFragment(1).getView(), QRInstructionView.class).get(0);
        View page = (View) qr.getParent();
        Canvas before = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        page.draw(before);
        qr.setAnimationProgress(0.1f);  // a frame early in the reveal that startRevealAnimation runs
        Canvas during = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        page.draw(during);
        // The Canvas shadow counts drawn circles: the frame at progress 0.1 draws exactly one
        // circle more than the still page.
        assertEquals(shadowOf(before).getCirclePaintHistoryCount() + 1, shadowOf(during).getCirclePaintHistoryCount());
    }
}
