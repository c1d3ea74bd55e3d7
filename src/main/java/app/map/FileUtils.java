/*
 * Static helpers for files on device storage: recursive copy and delete, whole-file reads as
 * bytes, text or Base64, MD5 checksums, and unpacking a zip from the app's assets. Two deletion
 * walks are used. clearCache and deleteDirectory keep any entry named "plugins", while
 * extractAssetZip relies on deleteFilesExceptOneSignal to clear directories before rewriting them.
 * Most helpers print and swallow failures and return a fallback value, but copyDirectory, copyFile
 * and extractAssetZip throw IOException to the caller.
 */
package app.map;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Removes the cache directory and its contents through deleteDirectory, so "plugins" entries
     * survive and the cache directory itself stays whenever one exists; any exception is printed,
     * not thrown.
     */
    public static void clearCache(Context context) {
        try {
            deleteDirectory(context.getCacheDir());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A directory is copied by recursing into each child with paths joined by "/", creating
     * destination folders on the way down; any other source is treated as a single file and passed
     * to copyFile.
     */
    public static void copyDirectory(File sourceDir, File destDir) throws IOException {
        if (sourceDir.isDirectory()) {
            if (!destDir.exists())
                destDir.mkdirs();

            String[] children = sourceDir.list();
            for (String child : children)
                copyDirectory(new File(sourceDir.getPath() + "/" + child), new File(destDir.getPath() + "/" + child));
        } else {
            copyFile(sourceDir, destDir);
        }
    }

    /**
     * Returns true only when the argument is an existing regular file and the delete succeeds;
     * directories and null give false.
     */
    public static boolean deleteFile(File file) {
        return null != file && file.isFile() && file.delete();
    }

    /**
     * Depth-first delete that returns false at the first child that fails and stops there, leaving
     * the remaining children in place.
     */
    public static boolean deleteDirectory(File directory) {

        boolean deletedAll = true;
        if (null != directory && directory.isDirectory()) {
            String[] children = directory.list();
            for (String child : children) {
                // Children named "plugins" in any letter case are skipped. The directory then
                // still holds that entry, so the final directory.delete() returns false for it and
                // for each ancestor.
                if (!child.equalsIgnoreCase("plugins")) {
                    deletedAll = deletedAll && deleteDirectory(new File(directory, child));
                    if (!deletedAll)
                        return false;
                }
            }
            return directory.delete();
        } else {
            return null != directory && directory.isFile() && directory.delete();
        }
    }

    /**
     * Returns an empty string when readFileBytes gives null; the DEFAULT flag wraps the output
     * into lines.
     */
    public static String encodeFileToBase64(File file) {
        byte[] bytes = readFileBytes(file);
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * The buffer is sized from the file length before reading; null is returned only when opening
     * or reading throws IOException.
     */
    public static byte[] readFileBytes(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites out with the bytes of in, copied in 1024-byte chunks until read reports end of
     * stream.
     */
    public static void copyFile(File in, File out) throws IOException {
        InputStream inputStream = new FileInputStream(in);
        OutputStream outputStream = new FileOutputStream(out);
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, len);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Reads a file in the app cache directory as UTF-8 text, sizing the buffer from available(); a
     * missing file or any error gives "".
     */
    public static String readCacheFile(Context pContext, String fileName) {
        File file = new File(pContext.getCacheDir(), fileName);
        FileInputStream fis = null;
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                String str = new String(buffer, "UTF-8");
                return str;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Deletes everything under mapFile except files whose names start with "OneSignal", at any
     * depth. Subdirectories are emptied first and then deleted, and that delete fails silently if
     * a kept file remains in them. Exceptions are printed only.
     */
    public static void deleteFilesExceptOneSignal(File mapFile) {
        try {
            if (mapFile.exists()) {
                for (File f : mapFile.listFiles()) {
                    if (f.isDirectory()) {
                        deleteFilesExceptOneSignal(f);
                        f.delete();
                    } else {
                        if (!f.getName().startsWith("OneSignal")) {
                            f.delete();
                        }
                    }
                }
                mapFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The comparison ignores case, so an uppercase expected checksum still matches the lowercase
     * hex that computeMd5 produces.
     */
    public static boolean isFileMd5Match(String expectedMd5, File file) {
        if (StringUtils.isNotEmpty(expectedMd5) && null != file) {
            String actualMd5 = computeMd5(file);
            return StringUtils.isNotEmpty(actualMd5) && actualMd5.equalsIgnoreCase(expectedMd5);
        } else {
            return false;
        }
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened; a read failure is
     * rethrown as RuntimeException.
     */
    public static String computeMd5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }

        InputStream fileStream;
        try {
            fileStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while ((read = fileStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5Bytes = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            String md5 = bigInt.toString(16);
            // BigInteger.toString drops leading zero digits, so the hex is left-padded to 32
            // characters. For example, a digest starting with byte 0x0a gives 31 digits starting
            // with "a", and padding restores the leading "0".
            return String.format("%32s", md5).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unpacks an asset zip into outputDir, creating that directory first if needed; entry names
     * are appended to outputDir with "/".
     */
    public static void extractAssetZip(Context context, String zipFilePath, String outputDir) throws IOException {
        InputStream zipStream = context.getAssets().open(zipFilePath);
        ZipInputStream zis = new ZipInputStream(zipStream);

        File mapFile = new File(outputDir);
        if (!mapFile.exists())
            mapFile.mkdirs();

        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                // An existing directory at this path is cleared through deleteFilesExceptOneSignal
                // before being recreated, so stale files go but "OneSignal" files stay.
                deleteFilesExceptOneSignal(new File(outputDir + "/" + ze.getName()));
                File dir = new File(outputDir + "/" + ze.getName());
                dir.mkdirs();
            } else {
                // A file entry replaces any existing file. Its parent directory must already
                // exist, either as outputDir or from an earlier directory entry, or
                // FileOutputStream throws.
                File file = new File(outputDir + "/" + ze.getName());
                if (file.exists())
                    file.delete();
                FileOutputStream fout = new FileOutputStream(outputDir + "/" + ze.getName());
                byte[] bytes = new byte[10240];
                int count;
                while ((count = zis.read(bytes)) > 0) {
                    fout.write(bytes, 0, count);
                }
                fout.flush();
                fout.close();
            }
        }
        zis.close();
        zipStream.close();
    }

}
