package com.JavaUtil.deviceInfo;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies the device by its Settings.Secure ANDROID_ID.
 */
public class IDeviceInfo {
    public static String getUniqueDeviceID(Context context) {
        // Settings.Secure.getString gives null when ANDROID_ID has no value.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
