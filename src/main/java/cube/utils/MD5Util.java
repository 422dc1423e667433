/*
 * Computes MD5 digests of a file's contents or of a byte array and renders them as lowercase hex,
 * returning null instead of throwing when the file can't be opened or read.
 */
package cube.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具。
 */
public class MD5Util {

    private MD5Util() {
    }

    /**
     * The file's MD5 as lowercase hex, or null when it can't be read.
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Feeds the file to the digest 8 KB at a time, so a large file is never held in memory
            // whole.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff", and %02x
            // pads 10 to "0a", so each byte gives two characters and an MD5 gives 32.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
