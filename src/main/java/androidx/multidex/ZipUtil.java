package androidx.multidex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Reads the ZIP end-of-central-directory record to checksum the archive's central directory.
 */
final class ZipUtil {
    /**
     * ZIP signature of the end-of-central-directory record, as a big-endian int.
     */
    private static final int ENDSIG = 0x06054b50;

    /**
     * Size of the EOCD record without the variable-length comment field.
     */
    private static final int ENDHDR = 22;

    /**
     * Read buffer size for checksumming, in bytes.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Returns the CRC32 over the central directory of the given file; the file is always closed,
     * even when the search throws.
     */
    static long getZipCrc(File apk) throws IOException {
        // A missing file throws here, before the try, so there is no file to close.
        RandomAccessFile raf = new RandomAccessFile(apk, "r");
        try {
            CentralDirectory endRecord = findCentralDirectory(raf);
            return computeCrcOfCentralDir(raf, endRecord);
        } finally {
            raf.close();
        }
    }

    /**
     * Computes and return the checksum of the part of the {@code raf} covered by the
     * central directory.
     */
    private static long computeCrcOfCentralDir(RandomAccessFile raf, CentralDirectory endRecord) throws IOException {
        CRC32 crc = new CRC32();
        // The count is in bytes; reading stops once it hits zero or end of file is reached, so a
        // short file checksums only what exists.
        long bytesRemaining = endRecord.size;
        // Seeking past the end is allowed; the first read then returns -1, and the result is the
        // CRC of no bytes.
        raf.seek(endRecord.offset);
        byte[] buffer = new byte[BUFFER_SIZE];
        // The cast is safe because the value never exceeds the 16384-byte buffer.
        int read = raf.read(buffer, 0, (int) Math.min(buffer.length, bytesRemaining));
        while (read != -1) {
            crc.update(buffer, 0, read);
            bytesRemaining -= read;
            if (bytesRemaining == 0) {
                break;
            }
            read = raf.read(buffer, 0, (int) Math.min(buffer.length, bytesRemaining));
        }
        // getValue gives the 32-bit CRC as a non-negative long.
        return crc.getValue();
    }

    /**
     * Holder for the result of a search of the central directory record.
     */
    static final class CentralDirectory {
        /**
         * Size of central directory.
         */
        long size;

        /**
         * Offset of start of central directory.
         */
        long offset;
    }

    /**
     * Finds the End Of Central Directory record.
     */
    private static CentralDirectory findCentralDirectory(RandomAccessFile raf) throws IOException, ZipException {
        long byteCount = raf.length();
        // Fewer than 22 bytes cannot hold even the fixed part of the record.
        if (byteCount < ENDHDR) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // The record may be followed by a comment of at most 65535 bytes, so the search goes back
        // no further than that past the fixed 22-byte part.
        long stopSearchAt = Math.max(0, byteCount - ENDHDR - 65536);
        // Example: for a 100000-byte file the search runs from offset 99978 down to offset 34442.
        long pos = byteCount - ENDHDR;
        // ZIP fields are little-endian but readInt is big-endian, so the signature is byte-swapped
        // for the compare.
        int intTemp = Integer.reverseBytes(ENDSIG);
        // pos never exceeds length - 22, so the 4-byte readInt always has data.
        do {
            raf.seek(pos);
            // Scans backwards one byte at a time, so the last signature in the file wins.
            if (raf.readInt() == intTemp) {
                break;
            }

            pos--;
            if (pos < stopSearchAt) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        } while (true);

        // Read the EOCD fields
        raf.skipBytes(2); // diskNumber
        // Each skip passes one 2-byte field; after these four the stream sits on the directory
        // size.
        raf.skipBytes(2); // diskWithCentralDir
        raf.skipBytes(2); // numEntries
        raf.skipBytes(2); // totalNumEntries
        CentralDirectory result = new CentralDirectory();
        // Masking keeps the unsigned 32-bit value, so 0xFFFFFFFF becomes 4294967295 rather than
        // -1.
        result.size = ((long)Integer.reverseBytes(raf.readInt())) & 0xFFFFFFFFL;
        // The offset field follows the size field; they sit at bytes 12 and 16 of the record,
        // after the 4-byte signature and four 2-byte fields.
        result.offset = ((long)Integer.reverseBytes(raf.readInt())) & 0xFFFFFFFFL;
        return result;
    }
}
