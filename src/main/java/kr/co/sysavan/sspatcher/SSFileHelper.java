/*
 * Resolves file locations and reads, writes and hashes whole files, turning every I/O failure into
 * a logged null or false result instead of an exception. Text is always UTF-8 both ways, so what
 * writeTextToFile stores, readTextFromFile returns unchanged.
 */
package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class SSFileHelper {
    private static final String TAG = "SSFileHelper";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** A file (sub-paths allowed) under the app's files dir */
    public static File getPrivateLocalFile(String path) {
        // A path such as "a/b.txt" names b.txt inside subdirectory a; the directory is not created
        // here, but writeBytesToFile creates it when writing.
        return new File(SSSharedAppContext.sharedInstance().getFilesDir(), path);
    }

    /** A file under the external storage root */
    public static File getSharedExternalFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static long getFreeUsableSpaceSize(File path) {
        return path.getUsableSpace();
    }

    public static String readTextFromFile(File file) {
        byte[] bytes = readBytesFromFile(file);
        return bytes == null ? null : new String(bytes, UTF8);
    }

    public static boolean writeTextToFile(File file, String text) {
        // A null text is refused with false and the file is left untouched.
        return text != null && writeBytesToFile(file, text.getBytes(UTF8));
    }

    public static boolean writeBytesToFile(File file, byte[] bytes) {
        File parent = file.getParentFile();
        // Missing parent directories are created first; if that fails, the write is not attempted.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Without append mode the stream truncates an existing file, so the new bytes replace the
        // old content entirely.
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
            return true;
        } catch (Exception e) {
            SSLog.e(TAG, "write failed: " + file, e);
            return false;
        }
    }

    /** 32 lower-case hex digits, or null when the file can't be read */
    public static String getMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 at end of stream, which stops the loop; each chunk is hashed only up
            // to the count actually read.
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking to 0..255 and padding to two digits keeps the output at 32 characters:
                // byte -1 becomes "ff" and byte 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            SSLog.e(TAG, "md5 failed: " + file, e);
            return null;
        }
    }

    private static byte[] readBytesFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            SSLog.e(TAG, "read failed: " + file, e);
            return null;
        }
    }
}
