package com;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * System lookups that YYSystem makes through one place.
 */
public class Stack {
    public static String secureGetString(ContentResolver resolver, String name) {
        return Settings.Secure.getString(resolver, name);
    }

    /**
     * The single-slot device ID, used below API 26.
     */
    public static String getDeviceId(TelephonyManager telMgr) {
        return telMgr.getDeviceId();
    }
}
