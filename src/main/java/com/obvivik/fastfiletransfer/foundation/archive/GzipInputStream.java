/*
 * Produces gzip-format bytes by reading and compressing an uncompressed source, so reading it
 * yields compressed output. GzipSegmentEnumeration feeds SequenceInputStream three parts in order:
 * a fixed 10-byte header, the raw deflate output of the source, and an 8-byte trailer holding the
 * CRC-32 and length of the source bytes. The trailer is built only when its part is requested,
 * because the CRC and count grow as the deflater pulls bytes through CrcInputStream. Closing the
 * content part also closes the source.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;

public class GzipInputStream extends SequenceInputStream {

    public GzipInputStream(final InputStream zipAlgoIn) {
        // Default deflate buffer size is 512 bytes.
        this(zipAlgoIn, 512);
    }

    public GzipInputStream(final InputStream zipAlgoIn, final int bufferSize) {
        super(new GzipSegmentEnumeration(zipAlgoIn, bufferSize));
    }

    protected static class GzipCompressingStream extends DeflaterInputStream {

        protected final CrcInputStream crcStream;

        public GzipCompressingStream(final CrcInputStream rawIn, final int bufferSize) {
            // nowrap true makes the Deflater emit raw deflate data without a zlib header or
            // checksum, since gzip supplies its own header and trailer.
            super(rawIn, new Deflater(Deflater.DEFAULT_COMPRESSION, true),
                    bufferSize);
            // Kept so the trailer can read the CRC and count of the bytes the deflater has
            // consumed.
            this.crcStream = rawIn;
        }

        private void writeIntLE(final int value, final byte[] buffer,
                                final int offset) {
            // Little-endian as gzip requires, low half first: 0x12345678 becomes bytes 78 56 34
            // 12.
            writeShortLE(value & 0xFFFF, buffer, offset);
            writeShortLE((value >> 16) & 0xFFFF, buffer, offset + 2);
        }

        private void writeTrailer(final byte[] buffer, final int offset) {
            writeIntLE((int) crcStream.getCrc(), buffer, offset);
            // The int cast keeps the low 32 bits, which is the gzip size field: the input length
            // modulo 2^32.
            writeIntLE((int) crcStream.getCount(), buffer, offset + 4);
        }

        private void writeShortLE(final int value, final byte[] buffer,
                                  final int offset) {
            buffer[offset] = (byte) (value & 0xFF);
            buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        }

        public byte[] getTrailer() {
            final byte[] buffer = new byte[8];
            writeTrailer(buffer, 0);
            return buffer;
        }

        @Override
        public void close() throws IOException {
            if (in != null)
                try {
                    // DeflaterInputStream does not end a Deflater it was handed, so it is ended
                    // here to free its native memory; in is nulled in finally so a second close
                    // does nothing.
                    def.end();
                    in.close();
                } finally {
                    in = null;
                }
        }
    }

    protected static class CrcInputStream extends FilterInputStream {

        /**
         * Bytes passed through so far; a long, so it cannot overflow before the trailer truncates
         * it.
         */
        protected long count;
        protected CRC32 crc = new CRC32();

        public CrcInputStream(final InputStream proxy) {
            super(proxy);
        }

        public long getCrc() {
            return crc.getValue();
        }

        public long getCount() {
            return count;
        }

        @Override
        public int read() throws IOException {
            final int result = super.read();
            // End of stream (-1) must not enter the CRC or the count.
            if (result >= 0) {
                crc.update(result);
                count++;
            }
            return result;
        }

        @Override
        public int read(final byte[] b, final int offset, final int len)
                throws IOException {
            final int result = super.read(b, offset, len);
            if (result >= 0) {
                crc.update(b, offset, result);
                count += result;
            }
            return result;
        }
    }

    enum GzipPart {
        HEADER, CONTENT, TRAILER
    }

    protected static class GzipSegmentEnumeration implements
            Enumeration {

        /**
         * Gzip magic bytes 1f 8b and compression method 8 (deflate); the other seven bytes are
         * zero, so the flags announce no optional fields.
         */
        static final byte[] GZIP_HEADER = new byte[]{(byte) 0x1f,
                (byte) 0x8b, 0x08, 0, 0, 0, 0, 0, 0, 0};
        protected final InputStream source;
        protected final int chunkSize;
        /**
         * Next part to hand out; null after the trailer, which ends the sequence.
         */
        protected GzipPart part;
        /**
         * Source of the trailer's CRC and count; set by contentStream, so trailerStream must run
         * after it.
         */
        protected GzipCompressingStream current;

        public GzipSegmentEnumeration(final InputStream source,
                                      final int chunkSize) {
            super();
            this.source = source;
            this.chunkSize = chunkSize;
            this.part = GzipPart.HEADER;
        }

        public InputStream nextStream() {
            InputStream result = null;

            // Each call moves part on before building the stream, stepping HEADER, CONTENT,
            // TRAILER, then null.
            switch (part) {
                case HEADER:
                    part = GzipPart.CONTENT;
                    result = headerStream();
                    break;
                case CONTENT:
                    part = GzipPart.TRAILER;
                    result = contentStream();
                    break;
                case TRAILER:
                    part = null;
                    result = trailerStream();
                    break;
            }
            return result;
        }

        protected InputStream headerStream() {
            return new ByteArrayInputStream(GZIP_HEADER);
        }

        protected InputStream contentStream() {
            current = new GzipCompressingStream(new CrcInputStream(source),
                    chunkSize);
            return current;
        }

        protected InputStream trailerStream() {
            // In a full read, SequenceInputStream asks for this part only after the content stream
            // returned end of stream, so the CRC and count cover every source byte.
            return new ByteArrayInputStream(current.getTrailer());
        }

        public boolean hasMoreElements() {
            // SequenceInputStream stops asking for parts once this returns false.
            return part != null;
        }

        public Object nextElement() {
            return nextStream();
        }
    }
}
