/*
 * Checks, all in memory, the byte formats and QR payloads that transfers rely on. An archive is
 * written entry by entry with DataArchiveOutputStream and read back with DataArchiveInputStream.
 * GzipInputStream compresses what is read through it, and java.util.zip must be able to inflate
 * the result. PayloadParser must turn its own strings back into FileEntry fields and refuse any
 * other string with null.
 */
package com.obvivik.fastfiletransfer.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivik.fastfiletransfer.AppHost;
import com.obvivik.fastfiletransfer.engine.FileEntry;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveEntry;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveInputStream;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveOutputStream;
import com.obvivik.fastfiletransfer.foundation.archive.GzipInputStream;
import com.obvivik.fastfiletransfer.foundation.qrcode.PayloadParser;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/** The stream formats and payloads that the transfers between devices rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    @Test
    public void dataArchiveRoundTripKeepsNamesAndContents() throws IOException {
        // Seed 1 gives the same bytes on every run. 70000 is above 65535, so this entry's length
        // does not fit in 16 bits.
        byte[] first = new byte[70000];
        new Random(1).nextBytes(first);
        byte[] empty = new byte[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataArchiveOutputStream out = new DataArchiveOutputStream(bytes);
        out.putEntry(new ArchiveEntry("dir/a.bin", first.length));
        out.write(first, 0, first.length);
        // This entry declares length 0 and has nothing written to it, yet it must still be stored
        // with its name.
        out.putEntry(new ArchiveEntry("empty.txt", 0));
        out.close();

        DataArchiveInputStream in = new DataArchiveInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ArchiveEntry entry = in.getNextEntry();
        assertEquals("dir/a.bin", entry.getName());
        // readAll must stop at the end of the current entry, not at the end of the stream. The
        // bytes equal first alone, and the second entry is still found after them.
        assertArrayEquals(first, AppHost.readAll(in));
        entry = in.getNextEntry();
        assertEquals("empty.txt", entry.getName());
        assertArrayEquals(empty, AppHost.readAll(in));
        // Past the last entry the stream gives null, not an exception.
        assertNull(in.getNextEntry());
    }

    @Test(expected = IOException.class)
    public void dataArchiveRejectsNegativeNameLength() throws IOException {
        // Read as an int in either byte order, these four bytes are negative, and getNextEntry
        // must refuse such a name length with IOException.
        new DataArchiveInputStream(new ByteArrayInputStream(new byte[]{-1, -1, -1, -2})).getNextEntry();
    }

    @Test
    public void gzipStreamIsReadableByStandardGzip() throws IOException {
        byte[] data = new byte[100000];
        new Random(2).nextBytes(data);
        // The first 50000 bytes are zeroed, so the input is half highly compressible and half
        // random.
        System.arraycopy(new byte[50000], 0, data, 0, 50000);
        // Reading GzipInputStream to its end yields the compressed gzip bytes, not the input.
        byte[] zipped = AppHost.readAll(new GzipInputStream(new ByteArrayInputStream(data)));
        assertArrayEquals(data, AppHost.readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))));
    }

    @Test
    public void payloadsRoundTripThroughTheParser() {
        Host.HostConfig config = new Host.HostConfig();
        config.ssid = "phone";
        config.passphrase = "secret12";
        config.ip = "10.0.0.5";
        config.port = 8123;

        FileEntry wifi = PayloadParser.parse(PayloadParser.toWifiString(config));
        assertEquals("phone", wifi.getName());
        assertEquals("secret12", wifi.getPath());
        assertEquals("10.0.0.5", wifi.getMimeType());
        assertEquals(8123, wifi.getCount());

        FileEntry url = PayloadParser.parse(PayloadParser.toUrlString(config, "10.0.0.5:8123"));
        assertEquals("phone", url.getName());
        assertEquals("secret12", url.getPath());
        assertEquals("10.0.0.5", url.getMimeType());
        assertEquals(8123, url.getCount());

        config.passphrase = null;
        // A null passphrase comes back as a null path, not as text.
        assertNull(PayloadParser.parse(PayloadParser.toWifiString(config)).getPath());
    }

    @Test
    public void payloadsMissingFieldsOrForeignAreRefused() {
        assertNull(PayloadParser.parse("WIFI:T:WPA;S:phone;P:secret12;;"));
        assertNull(PayloadParser.parse("https://example.org/page"));
        // One part without a key and a colon makes the whole payload refused, even though S, P and
        // A are all present.
        assertNull(PayloadParser.parse("WIFI:S:a;garbage;P:b;A:c;"));
    }
}
