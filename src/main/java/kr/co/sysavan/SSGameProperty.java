/*
 * Stores and reads typed game settings through SSPreferrence, optionally encrypting both the key
 * and the value with one shared seed. In encrypted mode, booleans, ints and doubles go through
 * setString and getString as text and are parsed back. In plain mode each type uses its own
 * preference call. Set the mode and seed before any read or write, because entries written under
 * one mode or seed have different stored names than the other looks up.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspatcher.SSCrypto;
import kr.co.sysavan.ssutils.SSPreferrence;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameProperty {
    /**
     * Used for every key and value encryption, and kept to at most 16 characters by
     * setEncryptSeed.
     */
    private static String mDefaultSeed = "SEED_PLACEHOLDER";
    private static boolean mEncryptMode;
    private static SSCrypto mCrypto = new SSCrypto();

    public static void setEncryptMode(boolean useEncrypt) {
        mEncryptMode = useEncrypt;
    }
    public static void setEncryptSeed(String seed) {
        mDefaultSeed = seed;
        // A 20-character seed keeps only its first 16 characters, while shorter seeds are kept
        // unchanged.
        if (mDefaultSeed.length() > 16) {
            mDefaultSeed = mDefaultSeed.substring(0, 16);
        }
    }
    public static void setApplication(Application app) {
        SSUtils.setApp(app);
    }

    public static void setString(String key, String val) {
        if (mEncryptMode) {
            try {
                key = SSCrypto.LegacySimpleCrypto.encrypt(mDefaultSeed, key);
                // Strips line breaks and spaces from the encrypted name; getString applies the
                // same steps so that both methods compute the same stored name.
                key = key.replace("\n", "").replace("\r", "").replace(" ","");
                val = mCrypto.encryptText(mDefaultSeed, val);
                SSPreferrence.setPrefString(key, val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SSPreferrence.setPrefString(key, val);
        }
    }
    public static void setBool(String key, boolean val) {
        if (mEncryptMode) {
            setString(key, Boolean.toString(val));
        } else {
            SSPreferrence.setPrefBoolean(key, val);
        }
    }
    public static void setInt(String key, int val) {
        if (mEncryptMode) {
            setString(key, Integer.toString(val));
        } else {
            SSPreferrence.setPrefInt(key, val);
        }
    }
    public static void setDouble(String key, double val) {
        if (mEncryptMode) {
            setString(key, Double.toString(val));
        } else {
            // Plain mode narrows to float, so for example 0.1 reads back as 0.10000000149011612
            // rather than exactly 0.1.
            SSPreferrence.setPrefFloat(key, (float)val);
        }
    }
    public static String getString(String key, String defVal) {
        String res = defVal;
        if (mEncryptMode) {
            try {
                key = SSCrypto.LegacySimpleCrypto.encrypt(mDefaultSeed, key);
                key = key.replace("\n", "").replace("\r", "").replace(" ", "");
                // The default is encrypted so that, when the key is absent, decrypting the
                // returned default yields defVal again.
                String encDefVal = mCrypto.encryptText(mDefaultSeed, defVal);

                String stored = SSPreferrence.getPrefString(key, encDefVal);
                String decrypted = mCrypto.decryptText(mDefaultSeed, stored);
                // A null decryption gives an empty string, not defVal.
                if (decrypted == null) {
                    res = "";
                } else {
                    res = decrypted;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            res = SSPreferrence.getPrefString(key, defVal);
        }

        return res;
    }

    public static boolean getBool(String key, boolean defVal) {
        boolean res = defVal;
        if (mEncryptMode) {
            try {
                // parseBoolean never throws: any text other than "true" in any case, including the
                // empty string, gives false.
                res = Boolean.parseBoolean(getString(key, Boolean.toString(defVal)));
            } catch (Exception e) {}
        } else {
            res = SSPreferrence.getPrefBoolean(key, defVal);
        }

        return res;
    }
    public static int getInt(String key, int defVal) {
        int res = defVal;
        if (mEncryptMode) {
            try {
                // Text that is not an integer, such as the empty string, throws here, so defVal is
                // returned.
                res = Integer.parseInt(getString(key, Integer.toString(defVal)));
            } catch (Exception e) {}
        } else {
            res = SSPreferrence.getPrefInt(key, defVal);
        }

        return res;
    }
    public static double getDouble(String key, double defVal) {
        double res = defVal;
        if (mEncryptMode) {
            try {
                res = Double.parseDouble(getString(key, Double.toString(defVal)));
            } catch (Exception e) {}
        } else {
            res = SSPreferrence.getPrefFloat(key, (float)defVal);
        }

        return res;
    }

    public static void dump() {
        SSPreferrence.dump();
    }
}
