/*
 * Extracts a ZIP archive into a directory entry by entry, and checks whether a path opens as a ZIP
 * file. unzip wraps the file stream and hands it to extractEntries, turning any IOException into a
 * false result. canOpenZip does the same for opening, and closes the ZipFile through closeQuietly.
 */
package com.baidu.ar.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static void extractEntries(ZipInputStream zipInputStream, File outputDirectory) throws IOException {
        // The update clause calls closeEntry after each entry, so the stream is ready for the next
        // getNextEntry; the loop ends when that returns null.
        for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; zipInputStream.closeEntry()) {
            File outputFile = new File(outputDirectory, entry.getName());
            // 拒绝解压到目标目录之外的条目
            String directoryPath = outputDirectory.getCanonicalPath();
            String outputPath = outputFile.getCanonicalPath();
            // Canonical paths resolve ".." segments: with directory /data/out, the entry "../x"
            // becomes /data/x and is rejected. Appending the separator stops a sibling such as
            // /data/output from passing the prefix test.
            if (!outputPath.equals(directoryPath) && !outputPath.startsWith(directoryPath + File.separator)) {
                throw new IOException("Entry is outside of the target directory: " + entry.getName());
            }
            PathUtils.prepareFile(outputFile);
            if (entry.isDirectory()) {
                outputFile.mkdirs();
            }
            else {
                IoUtils.writeToFile(zipInputStream, outputFile);
            }
        }
    }

    public static boolean unzip(File archiveFile, File outputDirectory) {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new CheckedInputStream(new FileInputStream(archiveFile), new CRC32()));
            extractEntries(zipInputStream, outputDirectory);
            return true;
        }
        catch (IOException e1) {
            // Read and write failures and out-of-directory entries all end here and give false.
            e1.printStackTrace();
        }
        finally {
            IoUtils.closeQuietly((Closeable) zipInputStream);
        }

        return false;
    }

    public static void closeQuietly(ZipFile zipFile) {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean canOpenZip(String path) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
        }
        catch (IOException ioException) {
            ioException.printStackTrace();

            return false;
        }
        finally {
            // This runs before true is returned, so an opened file is closed again. When the
            // constructor threw, zip is still null, which closeQuietly accepts.
            closeQuietly(zip);
        }

        return true;
    }

}
