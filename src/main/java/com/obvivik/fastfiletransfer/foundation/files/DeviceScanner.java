/*
 * Counts neighbours that answer a ping on the local network and reports changes to a listener.
 * start() launches a background thread that loops until stopped. Each pass reads addresses from
 * the kernel ARP table through getArpAddresses(), pings each one once and counts the replies. When
 * the count differs from the last pass, it posts the count through a Handler. stop() sets a
 * volatile flag, and the loop ends after the current pass and its pause.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DeviceScanner {
    /**
     * Created when the scanner is constructed, so it posts to the looper of the constructing
     * thread, and listener callbacks run there rather than on the scan thread.
     */
    private final Handler handler = new Handler();
    private volatile boolean stopped = false;
    private Thread thread;
    /**
     * Read and written only by the scan thread; starting at 0 means a first pass that finds no
     * devices posts nothing.
     */
    private int lastCount = 0;
    private final DeviceCountListener listener;

    public DeviceScanner(DeviceCountListener listener) {
        this.listener = listener;
    }

    public void start() {
        thread = new Thread() {
            public void run() {
                int count;
                while (!stopped) {
                    count = 0;
                    ArrayList<String> addressList = getArpAddresses();
                    for (String ip : addressList) {
                        Runtime runtime = Runtime.getRuntime();
                        try {
                            // Each address is pinged with one packet; an IOException skips only
                            // that address, so the rest of the pass continues.
                            Process pingProcess = runtime.exec(new String[] {"ping", "-c 1", "-s 1", "-w 1", ip});
                            BufferedReader in = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                            String line;
                            boolean pinged = false;
                            // Stops reading at the first line reporting one packet received, so
                            // each address adds at most 1 to the count.
                            while ((line = in.readLine()) != null && !pinged) {
                                if (line.contains("1 received")) {
                                    count++;
                                    pinged = true;
                                }

                            }
                            // Ends the ping if still running and closes its streams.
                            pingProcess.destroy();
                        } catch (IOException e) {
                            // Do nothing
                        }
                    }
                    if (count != lastCount) {
                        // Copied into a final local because the posted Runnable runs later, after
                        // count may have been reset by the next pass.
                        final int snapshot = count;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCountChanged(snapshot);
                            }
                        });
                    }
                    lastCount = count;
                    try {
                        // Pauses about a second between passes; an interrupt only cuts the pause
                        // short, and the loop runs on until stopped is set.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        };
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    public interface DeviceCountListener {
        void onCountChanged(int count);
    }

    public ArrayList<String> getArpAddresses() {
        File arpCache = new File("/proc/net/arp");
        ArrayList<String> addressList = new ArrayList<>();
        try {
            String line;
            BufferedReader arpReader = new BufferedReader(new FileReader(arpCache));
            while ((line = arpReader.readLine()) != null) {
                String ip = line.split("[ ]+")[0];
                // Keeps only rows whose first space-separated field starts with "192"; an
                // unreadable file yields an empty list, so that pass counts zero.
                if (ip.startsWith("192"))
                    addressList.add(ip);
            }
            arpReader.close();
        } catch (IOException e) {
            // Ignore
        }
        return addressList;
    }
}
