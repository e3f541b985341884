package kr.co.sysavan.sspatcher;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES text encryption keyed by a seed of up to 16 characters. */
public class SSCrypto {
    private static final String TAG = "SSCrypto";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_SIZE = 16;

    public SSCrypto() {
    }

    private static SecretKeySpec keyFromSeed(String seed) {
        return new SecretKeySpec(Arrays.copyOf(seed.getBytes(UTF8), 16), "AES");
    }

    /** Base64 of a random IV followed by the AES/CBC cipher text */
    public String encryptText(String seed, String plain) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyFromSeed(seed), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(plain.getBytes(UTF8));
        byte[] out = new byte[IV_SIZE + enc.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(enc, 0, out, IV_SIZE, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The plain text, or null when enc was not made with this seed */
    public String decryptText(String seed, String enc) {
        try {
            byte[] data = Base64.decode(enc, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyFromSeed(seed), new IvParameterSpec(data, 0, IV_SIZE));
            return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), UTF8);
        } catch (Exception e) {
            SSLog.w(TAG, "decrypt failed: " + e);
            return null;
        }
    }

    /** Deterministic: the same seed and text always give the same Base64 text (used for preference keys) */
    public static class LegacySimpleCrypto {
        public static String encrypt(String seed, String clear) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFromSeed(seed));
            return Base64.encodeToString(cipher.doFinal(clear.getBytes(UTF8)), Base64.NO_WRAP);
        }
    }
}
