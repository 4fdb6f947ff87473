/*
 * Collects app and device details into one process-wide instance: app name, package, version
 * strings, a Widevine device ID, an advertising ID and a device ID that is stored once made.
 * getInstance builds the object lazily; the constructor reads the app details and the Widevine ID
 * at once and fetches the advertising ID on a background thread. The telephony getters share
 * cached values that GetTelephonyManager fills the first time READ_PHONE_STATE is granted, using
 * devicePermissions as a 0/1/2 state flag. GetDeviceID tries a fixed order of sources and writes
 * the result to SharedPreferences, so later calls and later runs return the same ID.
 */
package com.pellalix.system;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pellalix.android.ActivityManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 系统信息
 */
public class YYSystem {
    private static final String tag = "YYSystem";

    /**
     * Volatile, so a thread that sees a non-null instance in getInstance's unsynchronized check
     * also sees its fields fully set.
     */
    private static volatile YYSystem instance = null;

    public String appName = "";
    public String bundleId = "";
    public String appVersionName = "";
    public int appVersionCode = 0;
    public String appVersion = "";
    /**
     * Starts as "unknown", which isEmptyValue counts as empty, so GetDeviceID skips it until
     * something assigns a real value.
     */
    public String devOaid = "unknown";
    public String gWidevineID = "";
    /**
     * Cache for GetDeviceID; once it is non-empty, every later call returns it without reading
     * preferences or hardware.
     */
    private String gDeviceId = "";
    /**
     * Written only by the constructor's background thread, so it stays "" until that lookup
     * finishes, and stays "" for good if the lookup throws.
     */
    public String gGAID = "";
    /**
     * 0 : init
     * 1 : loading
     * 2 : loaded
     */
    private int devicePermissions = 0;
    /**
     * The values from here to gICCID are filled in one pass by GetTelephonyManager and returned by
     * the getters once devicePermissions reaches 2.
     */
    private String gLine1Number = "";

    //Permission required: android.permission.READ_PHONE_STATE
    private String gImei1 = "";
    private String gImei2 = "";
    private String gMeid = "";
    private String gIMSI = "";
    private String gICCID = "";

    /**
     * Treats null, blank or whitespace-only text, the literals "unknown" and "null", and the
     * all-zero fourteen-digit string as having no value.
     */
    static boolean isEmptyValue(String s) {
        return ((null == s) ||
                (0 == s.trim().length()) ||
                (s.equals("unknown")) ||
                (s.equals("null")) ||
                (s.equals("00000000000000")));
    }

    /**
     * Returns true only when s is non-empty and has more than uniqueDegree distinct characters.
     * With uniqueDegree 2, "aab" has two distinct characters and fails, while "abc" has three and
     * passes.
     */
    private boolean isValidData(String s, int uniqueDegree) {
        if (isEmptyValue(s)) {
            return false;
        }

        final Map<Character, Integer> map = new HashMap<>();
        for (int i = 0; i < s.length(); ++i) {
            // Checked before each character is counted, so it can return as soon as enough
            // distinct characters are seen; the check after the loop covers the case where the
            // last character tips the count over.
            if (uniqueDegree < map.size()) {
                return true;
            }
            final Character c = s.charAt(i);
            if (null != map.get(c)) {
                map.put(c, map.get(c) + 1);
            } else {
                map.put(c, 1);
            }
        }
        return uniqueDegree < map.size();
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from both constructing it.
     */
    public static YYSystem getInstance() {
        // Synchronized Lazy Loading Singleton Mode
        if (instance == null) {
            synchronized (YYSystem.class) {
                if (instance == null) {
                    instance = new YYSystem();

                }
            }
        }

        return instance;
    }

    /**
     * Runs once per process. All app fields use the context from ActivityManager.getContext(), so
     * that context must be available before the first getInstance call.
     */
    private YYSystem() {
        this.gWidevineID = YYSystem.getWidevineID();
        this.appName = GetAppName(ActivityManager.getContext());
        this.bundleId = GetBundleId(ActivityManager.getContext());
        this.appVersionName = GetAppVersionName(ActivityManager.getContext());
        this.appVersionCode = GetAppVersionCode(ActivityManager.getContext());
        this.appVersion = GetAppVersion(ActivityManager.getContext());
        // The advertising-ID lookup runs off the calling thread. Any exception leaves gGAID at "",
        // and nothing here waits for the thread to finish.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    YYAdvertisingIdClient.AdInfo adInfo = YYAdvertisingIdClient.getAdvertisingIdInfo(ActivityManager.getContext());
                    gGAID = adInfo.getId();
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Any failure, such as no activity able to handle the URL or a bad context, is caught and
     * reported as false rather than thrown.
     */
    public static Boolean openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Paths whose existence isRoot treats as a sign of root access.
     */
    private static final String[] ROOT_FILES = {
            "/su",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb"
    };

    /**
     * Returns true at the first listed path that exists and false if none do; it only checks that
     * a file exists and never runs it.
     */
    public boolean isRoot() {
        for (String file : ROOT_FILES) {
            if (new File(file).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the label the package manager gives for this app, or "" if the lookup throws.
     */
    public String GetAppName(Context context) {
        String app_name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            CharSequence cs = packageManager.getApplicationLabel(applicationInfo);
            app_name = String.valueOf(cs);

        } catch (Exception ex) {
            YYLog.error(tag, "GetAppName Exception");
            YYLog.warning(tag, "Exception Track: " + ex.toString());
        }
        return app_name;
    }

    /**
     * Never returns null: a failed or null package name becomes "".
     */
    private String GetBundleId(Context context) {
        String bundleId = null;
        try {
            bundleId = context.getPackageName();
        } catch (Exception ex) {
            YYLog.error(tag, "GetBundleId Exception");
            YYLog.warning(tag, "Exception Track: " + ex.toString());
        }
        if (bundleId == null) {
            bundleId = "";
        }
        return bundleId;
    }

    /**
     * Falls back to "unknown" when the lookup fails or the package has no version name.
     */
    private String GetAppVersionName(Context context) {

        String app_version = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            app_version = packageInfo.versionName;
        } catch (Exception ex) {
            YYLog.error(tag, "GetAppVersionName Exception");
            YYLog.warning(tag, "Exception Track: " + ex.toString());
        }
        if (app_version == null) {
            app_version = "unknown";
        }

        return app_version;
    }


    /**
     * Returns 0 if the lookup fails.
     */
    private int GetAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (Exception ex) {

            YYLog.error(tag, "GetAppVersionCode Exception");
            YYLog.warning(tag, "Exception Track: " + ex.toString());
        }
        return versionCode;
    }

    /**
     * Sources are tried in order: the in-memory cache, the stored preference, IMEI slot 0, IMEI
     * slot 1, the OAID, the advertising ID, a UUID made from the Android ID, the Widevine ID, and
     * finally a random UUID.
     */
    public String GetDeviceID(Context context) {
        if (!isEmptyValue(gDeviceId)) {
            return gDeviceId;
        }

        // The stored ID lets a device keep the same value across restarts; if it is found, the
        // method returns without writing it again.
        SharedPreferences prefs = context.getSharedPreferences("device.xml", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (!isEmptyValue(deviceId)) {
            gDeviceId = deviceId;
            return gDeviceId;
        }

        // Both slots are read before choosing, and each read may trigger the one-time telephony
        // caching in GetTelephonyManager.
        String imei1 = GetImeiN(context, 0);
        String imei2 = GetImeiN(context, 1);
        if (!isEmptyValue(imei1)) {
            gDeviceId = imei1;
        } else if (!isEmptyValue(imei2)) {
            gDeviceId = imei2;
        } else if (isValidData(devOaid, 2)) {
            gDeviceId = devOaid;
        } else if (!isEmptyValue(gGAID)) {
            gDeviceId = gGAID;
        }

        if (isEmptyValue(gDeviceId)) {
            String androidID = GetAndroidID(context);
            // One specific Android ID value is skipped on purpose, as is any value with two or
            // fewer distinct characters.
            if (!"9774d56d682e549c".equals(androidID) && isValidData(androidID, 2)) {
                try {
                    // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same Android ID
                    // always maps to the same device ID.
                    gDeviceId = UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The random UUID is the last resort; it keeps the method from ever returning an empty
            // ID, and the write below keeps it stable afterwards.
            if (isEmptyValue(gDeviceId)) {
                if (!isEmptyValue(gWidevineID)) {
                    gDeviceId = gWidevineID;
                } else {
                    gDeviceId = UUID.randomUUID().toString();
                }
            }
        }

        // commit writes synchronously, so the ID is on disk before the method returns.
        prefs.edit().putString("device_id", gDeviceId).commit();
        return gDeviceId;
    }

    /**
     * 读取 android_id，失败时返回 "unknown"。
     */
    public String GetAndroidID(Context context) {
        // The platform call can also return null, which is passed back unchanged, so callers such
        // as GetDeviceID check it with isEmptyValue.
        String androidId = "unknown";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }

        return androidId;
    }

    /**
     * Produces "name(code)"; for example, version name 1.2.0 with code 12 gives "1.2.0(12)".
     */
    public String GetAppVersion(Context context) {
        return String.format(Locale.getDefault(), "%s(%d)",
                GetAppVersionName(context), GetAppVersionCode(context));
    }

    /**
     * Appends the package of each launcher activity to pgNames and returns the list's size, which
     * also counts entries already in it. An app with several launcher activities appears more than
     * once. Returns -1 on a null manager, a null list or a query failure.
     */
    public int GetAppList(Context context, List<String> pgNames) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            YYLog.error(tag, "get PackageManager is null");
            return -1;
        }
        if (pgNames == null) {
            return -1;
        }
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        try {
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < resolveInfos.size(); ++i) {
                ResolveInfo resolveInfo = resolveInfos.get(i);
                pgNames.add(resolveInfo.activityInfo.packageName);
            }
            YYLog.info(tag, "list size:" + pgNames.size());
            // Only entries added before an exception stay in pgNames; the method still returns -1
            // in that case.
            return pgNames.size();
        } catch (Exception ex) {
            YYLog.error(tag, "get ResolveInfo is null");
            return -1;
        }

    }

    /**
     * Returns null when the permission is missing on Android 6.0 or later, or when getting the
     * service throws; below 6.0 no runtime check is made.
     */
    private TelephonyManager GetTelephonyManager(Context context) {

        TelephonyManager telMgr = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    YYLog.warning(tag, "TelephonyManager, Permission Denied. ");
                    return null;
                }
            }

            telMgr = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
        } catch (Exception e) {
            return null;
        }
        if (telMgr != null) {
            // Setting the flag to 1 first matters: each getter below calls back into this method,
            // sees a nonzero flag and skips this block, and reads the hardware directly because
            // the flag is not yet 2.
            if (devicePermissions == 0) {
                devicePermissions = 1;

                gLine1Number = GetLine1Number(context);
                gImei1 = GetImeiN(context, 0);
                gImei2 = GetImeiN(context, 1);
                gMeid = GetMeid(context);
                gIMSI = GetIMSI(context);
                gICCID = GetICCID(context);

                // From now on the getters return the cached values and do not query
                // TelephonyManager again.
                devicePermissions = 2;
            }
        }
        return telMgr;
    }

    /**
     * 需要 READ_PHONE_STATE 权限，否则返回 "unknown"。
     */
    public String GetImeiN(Context context, int multiSim) {
        // Any multiSim value other than 1 reads slot 0. The platform may return null, which is
        // returned as it is.
        String imeiN = "unknown";

        TelephonyManager telMgr = GetTelephonyManager(context);
        // The flag is checked after GetTelephonyManager, so the very first call both fills the
        // cache and returns from it.
        if (devicePermissions == 2) {

            if (multiSim == 1) {
                return gImei2;
            } else {
                return gImei1;
            }
        }

        if (telMgr != null) {
            try {
                if (multiSim == 1) {
                    Method method = telMgr.getClass().getMethod("getDeviceId", Integer.TYPE);
                    imeiN = (String) method.invoke(telMgr, 1);
                } else {

                    // From Android 8.0 slot 0 uses getImei(int) through reflection; earlier
                    // versions use the no-argument getDeviceId().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Method method = telMgr.getClass().getMethod("getImei", Integer.TYPE);
                        imeiN = (String) method.invoke(telMgr, 0);
                    } else {
                        imeiN = telMgr.getDeviceId();
                    }
                }
            } catch (Exception e) {
                YYLog.error(tag, String.format("GetImeiN %d, failed, %s ", multiSim, e.toString()));

            }
        }
        return imeiN;
    }

    public String GetMeid(Context context) {
        String meid = "unknown";
        TelephonyManager telMgr = GetTelephonyManager(context);

        // Same cache pattern as GetImeiN: the value is read from hardware only while the flag is
        // below 2.
        if (devicePermissions == 2) {
            return gMeid;
        }

        if (telMgr != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    meid = telMgr.getMeid();
                } else {

                    try {
                        // Before Android 8.0 the MEID comes from a system property read by
                        // reflection; an empty or missing property leaves the result at "unknown".
                        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                        Method get = systemProperties.getMethod("get", String.class, String.class);
                        String value = (String) get.invoke(null, "ril.cdma.meid", "");

                        if (!TextUtils.isEmpty(value))
                            return value;

                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                        e.printStackTrace();
                        YYLog.error(tag, String.format("GetMeid, failed , %s", e.getMessage()));
                    }
                }

            } catch (Exception e) {
                YYLog.error(tag, String.format("GetMeid failed, %s ", e.toString()));
            }
        }
        return meid;
    }

    /**
     * Returns the cached subscriber ID after the first full telephony read, otherwise queries it
     * directly; "unknown" without access, and possibly null from the platform.
     */
    public String GetIMSI(Context context) {
        String IMSI = "unknown";
        TelephonyManager telMgr = GetTelephonyManager(context);
        if (devicePermissions == 2) {

            return gIMSI;
        }
        if (telMgr != null) {
            try {
                IMSI = telMgr.getSubscriberId();
            } catch (Exception e) {
                YYLog.error(tag, String.format("GetIMSI failed, %s ", e.toString()));
            }
        }
        return IMSI;
    }

    /**
     * Follows the same cache-then-query flow as GetIMSI, but for the SIM serial number.
     */
    public String GetICCID(Context context) {
        String ICCID = "unknown";

        TelephonyManager telMgr = GetTelephonyManager(context);
        if (devicePermissions == 2) {

            return gICCID;
        }
        if (telMgr != null) {
            try {
                ICCID = telMgr.getSimSerialNumber();
            } catch (Exception e) {

                YYLog.error(tag, String.format("GetICCID failed, %s ", e.toString()));
            }
        }
        return ICCID;
    }

    public String GetLine1Number(Context context) {
        String Line = "unknown";
        TelephonyManager telMgr = GetTelephonyManager(context);
        if (devicePermissions == 2) {

            return gLine1Number;
        }
        if (telMgr != null) {
            try {
                Line = telMgr.getLine1Number();
            } catch (Exception e) {
            }
        }
        return Line;
    }

    /**
     * Returns "" below Android 4.3, when the DRM scheme is unsupported or the property is missing,
     * and on any other exception or error.
     */
    public static String getWidevineID() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return "";
        }
        try {
            final UUID WIDEVINE_UUID = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wvId = wvDrm.getPropertyByteArray("deviceUniqueId");
            wvDrm.release();
            if (wvId == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : wvId) {
                // Each byte becomes two lowercase hex digits; %x on a Byte adds 256 to negative
                // values, so -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception | Error e) {

        }
        return "";
    }
}
