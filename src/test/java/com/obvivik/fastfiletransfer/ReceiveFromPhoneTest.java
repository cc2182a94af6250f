/*
 * Drives the receiving side end to end under Robolectric: the app is bought, started and moved to
 * the Receive page's scanner, and synthetic camera frames carrying QR codes stand in for scanning
 * another phone. One test starts a second FFTService in Send state as the other phone and checks
 * that its files land in the receiving folder under new names. Another puts a bare socket server
 * at the scanned address to provoke a connection error. The rest exercise the scanner's handling
 * of foreign or garbled codes and, without any UI, the chunked stream, the data archive reader and
 * the archive receiver. openScanner must run before showToCamera or joinSender, since both read
 * the fragment's scanner view and joinSender reads the activity field that openScanner sets.
 */
package com.obvivik.fastfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.activities.ReceiveFragment;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveEntry;
import com.obvivik.fastfiletransfer.foundation.archive.ChunkedInputStream;
import com.obvivik.fastfiletransfer.foundation.archive.ChunkedOutputStream;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveInputStream;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveOutputStream;
import com.obvivik.fastfiletransfer.foundation.qrcode.PayloadParser;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;
import com.obvivik.fastfiletransfer.foundation.transfer.HttpReceivingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingConfig;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.qr.QrScannerView;
import com.obvivik.fastfiletransfer.service.FFTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

/** Receiving from another phone (the app itself, sending on loopback) through the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFromPhoneTest {

    /**
     * The Robolectric application shared by all helpers; system services, preferences and toasts
     * are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openScanner and read later by joinSender and the tests, so it stays null until
     * openScanner has run.
     */
    private MainActivity activity;

    /**
     * Runs before every test so that purchase records and the edition flag left by an earlier test
     * do not carry over; each test starts unpaid, and openScanner buys the full version itself.
     */
    @Before
    public void unpaid() {
        IabHelper.clearForTest();
        Edition.setFullVersion(false);
    }

    /** Buys the full version, starts the app and taps the Receive page's "Yes": the scanner runs. */
    private ReceiveFragment openScanner() throws Exception {
        IabHelper.recordPurchaseForTest("full_version");
        AppHost.credentials("Receiver", "password1");
        AppHost.wifiOnLoopback();
        // The device is made to report a camera and to hold the camera permission before the
        // activity is built, so the scanner can open the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppHost.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The third page is waited for, up to 5000 ms, because it need not exist right after
        // setup; its tab is then tapped through the tab strip's first child.
        AppHost.waitUntil(() -> activity.getFragment(2) instanceof ReceiveFragment, 5000);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        ReceiveFragment receive = (ReceiveFragment) activity.getFragment(2);
        receive.getView().findViewById(R.id.button2).performClick();
        // A non-null scannerView field shows that the Yes tap reached the scanner; the later
        // helpers read this same field.
        assertNotNull(ReflectionHelpers.getField(receive, "scannerView"));
        return receive;
    }

    /** Hands the camera one NV21 preview frame showing the text as a QR code (null: a blank frame). */
    private void showToCamera(ReceiveFragment receive, String text) throws Exception {
        QrScannerView scanner = ReflectionHelpers.getField(receive, "scannerView");
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-resolution luminance plane followed by interleaved chroma at a quarter
        // of the pixel count each, so the size is width*height*3/2; a 640x480 preview gives 307200
        // + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the chroma half carries no colour; the loop below overwrites
        // only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        // An empty BitMatrix has every bit clear, so a null text yields an all-white frame with
        // nothing to decode.
        BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // Set modules become black (0) and clear ones white (255), row by row, at index y*width+x
        // of the luminance plane.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
        // The frame goes to the scanner's preview callback, and idling the main looper runs
        // whatever the scanner posts back, such as toasts or a service change, before the helper
        // returns.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the sender's code to the scanner while this phone is on another network, and completes the join. */
    private void joinSender(ReceiveFragment receive, Host.HostConfig sender) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A current SSID that differs from the sender's puts the receiver on another network, so
        // scanning must start a join instead of a direct connection.
        shadowOf(wifi.getConnectionInfo()).setSSID("OtherNet");
        showToCamera(receive, PayloadParser.toWifiString(sender));
        // The shadow records the network the app enables; a non-null value means the join was
        // started.
        AppHost.waitUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 5000);
        // The service must already be in ReceiveFFT at this point, before the connection
        // completes.
        assertEquals(FFTService.ServiceState.ReceiveFFT, activity.getService().getState());
        // A supplicant COMPLETED broadcast stands in for the join finishing.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
    }

    /**
     * A fixed seed yields the same bytes on every run, so the expected content is reproducible.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    public void scannedCodeOfASendingPhoneDeliversItsFilesIntoTheReceivingFolder() throws Exception {
        ReceiveFragment receive = openScanner();
        FFTService receiver = activity.getService();
        File folder = new File(new AppPreferences(app).getString(R.string.pref_key_receiving_directory));
        folder.mkdirs();
        // A file already named data.txt, holding one byte, forces both incoming data.txt files to
        // take new names; the asserts expect data-1.txt and data-2.txt, with the original left
        // unchanged.
        Files.write(new File(folder, "data.txt").toPath(), new byte[]{1});

        // The other phone: the app's service in Send state, serving two files named alike.
        File outbox = Files.createTempDirectory("outbox").toFile();
        byte[] first = randomBytes(32767, 1), second = randomBytes(65536, 2);
        // Two files with the same name in different folders, so the names also collide among the
        // incoming files themselves.
        File a = new File(outbox, "a/data.txt"), b = new File(outbox, "b/data.txt");
        a.getParentFile().mkdirs();
        b.getParentFile().mkdirs();
        Files.write(a.toPath(), first);
        Files.write(b.toPath(), second);
        // startCommand(0, 1) passes no flags and start id 1; the controller is kept so that the
        // service can be destroyed at the end.
        ServiceController<FFTService> phone = Robolectric.buildService(FFTService.class).create().startCommand(0, 1);
        FFTService sender = phone.get();
        sender.setDataSource(new SendingDataSourceList(new FileSendingDataSource(a), new FileSendingDataSource(b)));
        sender.setState(FFTService.ServiceState.Send, false);
        // The host config appears once the sending side is up; joinSender turns it into the QR
        // text.
        AppHost.waitUntil(() -> sender.getHostConfig() != null, 5000);

        // This phone is on another network, so it joins the sender's one.
        joinSender(receive, sender.getHostConfig());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = app.getString(R.string.notification_received_files_title);
        // Done means both that the service is back in Idle and that a notification with the
        // received-files title is posted; the 20000 ms limit covers the loopback transfer of about
        // 96 KiB.
        AppHost.waitUntil(() -> receiver.getState() == FFTService.ServiceState.Idle && Arrays.stream(notifications.getActiveNotifications())
                .anyMatch(n -> title.equals(shadowOf(n.getNotification()).getContentTitle())), 20000);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(folder, "data.txt").toPath()));
        assertArrayEquals(first, Files.readAllBytes(new File(folder, "data-1.txt").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(folder, "data-2.txt").toPath()));
        phone.destroy();
    }

    @Test
    public void aSenderAnswerWithoutTheArchiveSizeIsReportedAsALostConnection() throws Exception {
        ReceiveFragment receive = openScanner();
        FFTService receiver = activity.getService();
        // Port 0 lets the system pick a free port, which is read back through getLocalPort;
        // try-with-resources closes the server once the service is Idle.
        try (ServerSocket server = new ServerSocket(0)) {
            // A server at the scanned address that answers GET /zip with no Uncompressed-Size.
            CompletableFuture.runAsync(() -> {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    // last keeps the four most recent bytes, each new one shifted in from the
                    // right; it equals 0x0d0a0d0a after CR LF CR LF, the blank line that ends the
                    // request head, and the loop also stops at end of stream.
                    for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; )
                        last = last << 8 | b;
                    // A status line and one header, then the blank line and nothing more: no size
                    // header and no body, after which the socket closes.
                    peer.getOutputStream().write("HTTP/1.1 200 OK\r\nServer: Fast File Transfer\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            // A hand-built host config that points the receiver at the local server instead of a
            // sending service.
            Host.HostConfig sender = new Host.HostConfig();
            sender.ssid = "TestNet";
            sender.passphrase = "password1";
            sender.ip = "127.0.0.1";
            sender.port = server.getLocalPort();
            joinSender(receive, sender);
            AppHost.waitUntil(() -> receiver.getState() == FFTService.ServiceState.Idle, 20000);
        }
        // The failure shows up as the latest toast, with the same text an FFTError of type
        // Transfer_ConnectionLost yields.
        assertEquals(new FFTError(FFTError.ErrorType.Transfer_ConnectionLost).getMessage(app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerAsksForAnUpdateOnOtherWifiOrUrlCodesAndIgnoresGarbledOnes() throws Exception {
        ReceiveFragment receive = openScanner();
        // A blank frame and a garbled code both pass without any toast.
        showToCamera(receive, null);
        showToCamera(receive, "W1FI:S:TestNet;P:?;A:127.0.0.1;");
        assertNull(ShadowToast.getLatestToast());
        // A plain Wi-Fi code from elsewhere asks the user for an update, shown as the
        // transfer_receive_qr_update toast.
        showToCamera(receive, "WIFI:T:WPA;S:Cafe;P:secret12;;");
        assertEquals(app.getString(R.string.transfer_receive_qr_update), ShadowToast.getTextOfLatestToast());
        // A web address with a port counts as a second foreign code, so the toast count reaches 2.
        showToCamera(receive, "http://10.0.0.5:8080");
        assertEquals(2, ShadowToast.shownToastCount());
        // Web links without a port or with a fragment that is no Base64, a Wi-Fi code with an empty password.
        showToCamera(receive, "http://example.org/page#top");
        showToCamera(receive, "http://example.org:8080/docs#intro");
        showToCamera(receive, "WIFI:T:WPA;S:Cafe;P:;;");
        // Each of the three codes above adds one toast, 2 + 3 = 5, and none of them closes the
        // scanner or changes the service state.
        assertEquals(5, ShadowToast.shownToastCount());
        assertNotNull(ReflectionHelpers.getField(receive, "scannerView"));
        assertEquals(FFTService.ServiceState.Idle, activity.getService().getState());
    }

    /** Reads until the end of the stream, in pieces of 7 bytes, at most max bytes. */
    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        byte[] data = new byte[max];
        int total = 0, n = 0;
        // Each pass reads at most 7 bytes into the next free slot; Math.max keeps a -1 from
        // lowering total, and the loop ends at end of stream or after max passes. For "ab" and max
        // 10, the first read asks for 7 and gets 2, the second returns -1, and two bytes come
        // back.
        for (int i = 0; i < max && n != -1; i++, total += Math.max(n, 0))
            n = in.read(data, total, Math.min(7, max - total));
        // Only the filled prefix is returned.
        return Arrays.copyOf(data, total);
    }

    @Test
    public void chunkedStreamReadsChunksOfAnySizeAndEndsAtTheLastChunkOrTheCut() throws IOException {
        // 1 + 3 + 32768 = 32772 bytes, so the three writes below use the whole array.
        byte[] data = randomBytes(32772, 3);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ChunkedOutputStream out = new ChunkedOutputStream(body);
        // Writes of 1, 3 and 32768 bytes; reading them back in 7-byte pieces crosses their
        // boundaries.
        out.write(data, 0, 1);
        out.write(data, 1, 3);
        out.write(data, 4, 32768);
        out.close();
        InputStream in = new ChunkedInputStream(new ByteArrayInputStream(body.toByteArray()));
        // 40000 is more than the 32772 bytes, so reading stops at the stream's own end, and a
        // further read still returns -1.
        assertArrayEquals(data, readUpTo(in, 40000));
        assertEquals(-1, in.read());

        in = new ChunkedInputStream(new ByteArrayInputStream("5\r\nab".getBytes()));
        assertArrayEquals("ab".getBytes(), readUpTo(in, 10));
    }

    @Test
    public void dataArchiveReaderRejectsANegativeSizeAndACutEntry() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(bytes);
        // The entry header in the layout the reader expects: an int name length, the name bytes,
        // then a long size, here -5.
        header.writeInt(1);
        header.write('a');
        header.writeLong(-5);
        assertThrows(IOException.class, () -> new DataArchiveInputStream(new ByteArrayInputStream(bytes.toByteArray())).getNextEntry());

        // reset empties the buffer but keeps the DataOutputStream over it, so the second header
        // starts at offset 0.
        bytes.reset();
        header.writeInt(1);
        header.write('a');
        header.writeLong(10);
        // Only 4 of the 10 announced bytes follow: the entry reads short, and asking for another
        // entry then hits end of stream.
        header.write(new byte[4]);
        DataArchiveInputStream in = new DataArchiveInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(10, in.getNextEntry().getSize());
        assertEquals(4, readUpTo(in, 20).length);
        assertThrows(EOFException.class, in::getNextEntry);
    }

    /** Runs the archive receiver on these one-byte entries in the app's archive format, sent over loopback. */
    private String receiveArchive(String... names) throws Exception {
        // Entries go through the archive writer and then the chunked writer, the layering the
        // receiver has to unwrap.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataArchiveOutputStream archive = new DataArchiveOutputStream(new ChunkedOutputStream(body));
        for (String name : names) {
            archive.putEntry(new ArchiveEntry(name, 1));
            // Every entry holds the single byte 7, matching the size of 1 given to its
            // ArchiveEntry.
            archive.write(7);
        }
        archive.close();
        try (Socket socket = AppHost.peerSending(body.toByteArray())) {
            ReceivingConfig config = new ReceivingConfig();
            config.connection = socket;
            config.context = app;
            config.path = new File(app.getFilesDir(), "archive").getPath();
            // One byte per entry, so the expected total equals the number of names; an empty call
            // gives 0.
            config.totalSize = (long) names.length;
            // As the asserts below expect, success comes back as "ok" with a list and a failure as
            // the error type's name.
            return AppHost.verdict(new HttpReceivingTask(config), config);
        }
    }

    @Test
    public void archiveReceiverTakesAnEmptyArchiveAndReportsAnEntryItCannotWrite() throws Exception {
        // No entries still make a valid archive, which is received as a success with nothing
        // listed.
        assertEquals("ok []", receiveArchive());
        // The file system takes no name longer than 255 bytes.
        assertEquals("Transfer_PathNotAccessible", receiveArchive("a.txt", "n".repeat(300) + ".txt"));
    }
}
