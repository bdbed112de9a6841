/*
 * Turns a string into gzip bytes and back, and packs a set of files into one zip archive named
 * migrate_logs.zip. decompress hands off to FLSUtils, so compress and FLSUtils.decompress must
 * agree on gzip over UTF-8.
 */
package com.motorola.frictionless.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gzip of the backup data strings, and zip of the log files sent by mail.
 */
public class ZipUtility {
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("Zip");
    private static final String LOGS_ZIP = "migrate_logs.zip";

    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(data.getBytes("UTF-8"));
        // Closing writes the gzip trailer; taking the bytes before close would give truncated data
        // that gunzip rejects.
        gos.close();
        return os.toByteArray();
    }

    public static String decompress(byte[] compressed) throws IOException {
        return FLSUtils.decompress(compressed);
    }

    /**
     * Zips the files into one file in the given directory and returns it.
     */
    public static File compressFiles(String dir, File[] files) throws IOException {
        // The archive has the same name on every call, so a new archive replaces the previous one
        // in that directory.
        File zipFile = new File(dir, LOGS_ZIP);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        byte[] buf = new byte[1024];
        try {
            for (File file : files) {
                // Entries use the bare file name, so two files sharing a name in different folders
                // make putNextEntry throw a duplicate-entry ZipException.
                zos.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                int len;
                // read returns -1 at end of file, which ends the copy; the 1024-byte buffer is
                // reused for every file.
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                in.close();
                zos.closeEntry();
            }
        } finally {
            // Closing in finally writes the archive's central directory, or releases the file when
            // a step fails.
            zos.close();
        }
        FLSUtils.d(TAG, "Zipped " + files.length + " files into " + zipFile);
        return zipFile;
    }
}
