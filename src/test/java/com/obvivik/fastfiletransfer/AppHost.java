package com.obvivik.fastfiletransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingListener;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingTask;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/** The host's part of running the app in tests: Wi-Fi on loopback, the bound service, waiting. */
public final class AppHost {

    /**
     * Not instantiable; every member is static.
     */
    private AppHost() {
    }

    /** Saves a device name and password, as the Welcome dialog does, so no first-run dialog shows. */
    public static void credentials(String name, String password) {
        // Writes through the app's own AppPreferences, so the values land where the app reads
        // them.
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        prefs.putString(R.string.pref_key_device_name, name);
        prefs.putString(R.string.pref_key_password, password);
    }

    /** Marks Wi-Fi connected to "TestNet" with this device at 127.0.0.1. */
    public static void wifiOnLoopback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The arguments are the detailed state, type TYPE_WIFI, subtype 0, available, and the
        // state; CONNECTED is given in both state forms.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the Wi-Fi entry and the active network, so a lookup by type and a query for
        // the active network agree.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("TestNet");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Enabling Wi-Fi and setting a connection info together make the WifiManager read as
        // enabled and connected to TestNet.
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Creates and starts FFTService as the system would, and hands its binder to bindService. */
    public static FFTService startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs create, then onStartCommand with flags 0 and start id 1, as a started service would
        // receive them.
        FFTService service = Robolectric.buildService(FFTService.class).create().startCommand(0, 1).get();
        // Without this, the app's bindService calls would not reach this instance; with it, they
        // receive the binder this service's onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FFTService.class),
                service.onBind(new Intent(app, FFTService.class)));
        return service;
    }

    /** Every view of the given type in the tree under root, root included, in drawing order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order traversal: a parent is added before its children.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Reads the stream to its end. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks and stops only at end of stream, so the other side must close the
        // stream.
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Connects to the app's server on loopback. The server starts listening on its own thread soon
     * after the page shows its address, also when it restarts.
     */
    public static Socket connect(int port) throws Exception {
        // Up to 101 tries, 50 ms apart, about five seconds in all; only a refused connection is
        // retried, and any other IOException propagates at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (attempt == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    /** This end of a loopback connection whose other end sends the bytes, then waits for the close. */
    public static Socket peerSending(byte[] data) throws IOException {
        // Port 0 takes a free port; leaving the try closes only the listening socket, not the
        // accepted socket that is returned.
        try (ServerSocket server = new ServerSocket(0)) {
            // The client runs on the common pool; its connect can succeed before accept runs
            // because the bound server socket queues it.
            CompletableFuture.runAsync(() -> {
                try (Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
                    client.getOutputStream().write(data);
                    // Blocks until the returned socket is closed, so the peer keeps its end open
                    // until the test is done; any failure is ignored.
                    client.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            return server.accept();
        }
    }

    /** Runs the task on its config with a listener: answers "ok" and the received names, or the error's type. */
    public static String verdict(ReceivingTask task, ReceivingConfig config) {
        // A one-element array, so the anonymous listener can write the verdict.
        String[] verdict = {null};
        config.listener = new ReceivingListener() {
            public void onSuccess(ReceivingConfig c) { verdict[0] = "ok " + c.fileNames; }
            public void onError(ReceivingConfig c, FFTError e) { verdict[0] = e.getType().toString(); }
            public void onProgress(ReceivingConfig c, ProgressInfo p) { }
        };
        task.start();
        // Read right after start, so a null result means the listener was not called before start
        // returned.
        return verdict[0];
    }

    /** Idles the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is taken from the wall clock; because the condition is checked before the
        // time, it gets one last check after the deadline has passed.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs everything posted to the main looper, such as BackgroundTask results, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            // Gives background threads 20 ms between checks.
            Thread.sleep(20);
        }
    }
}
