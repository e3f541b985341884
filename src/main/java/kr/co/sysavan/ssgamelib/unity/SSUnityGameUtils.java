/*
 * A lazily created singleton that returns device and locale details as plain strings. It reads the
 * OS release, device and model from Build, and takes the country and language from the default
 * Locale.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.os.Build;

import java.util.Locale;

public class SSUnityGameUtils {
    private static SSUnityGameUtils mInst;

    public static SSUnityGameUtils sharedInstance()
    {
        if ( mInst == null )
        {
            mInst = new SSUnityGameUtils();

        }

        return mInst;
    }

    public String getOSVersion()
    {
        return String.valueOf( Build.VERSION.RELEASE );
    }

    public String getCountryCode()
    {
        // Upper-casing with Locale.US keeps the result independent of the device's own locale
        // casing rules. An empty country stays empty.
        return Locale.getDefault().getCountry().toUpperCase( Locale.US );
    }

    public String getLanguageCode()
    {
        return Locale.getDefault().getLanguage().toUpperCase( Locale.US );
    }

    public String getDeviceName()
    {
        return Build.DEVICE;
    }

    public String getDeviceModelName()
    {
        return Build.MODEL;
    }
}
