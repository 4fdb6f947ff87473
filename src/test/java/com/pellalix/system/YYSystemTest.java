/*
 * Checks YYSystem's values against a Robolectric device whose advertising-ID service, telephony,
 * Android ID, package manager, filesystem and DRM are set per test. setUp registers a fresh
 * advertising-ID service and hands an activity to ActivityManager. It then calls start(), which
 * clears the singleton by reflection so that each call acts like a new app launch, and which waits
 * for the GAID. Tests that call start() again check what survives a restart, namely the device ID
 * kept in the device.xml preferences.
 */
package com.pellalix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.pellalix.android.ActivityManager;

import drm.ShadowMediaDrm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class YYSystemTest {
    private Application app;
    private Context ctx;
    /**
     * Kept so tests can compare results with the ID this service hands out; setUp registers a new
     * one for every test.
     */
    private AdvertisingIdService gms;
    private YYSystem sys;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gms = AdvertisingIdService.register(app);
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before start(), because the library expects ActivityManager to hold the context when
        // getInstance runs.
        ActivityManager.setContext(ctx);
        sys = start();
    }

    /** A new YYSystem, as in a new run of the app (the singleton outlives Robolectric's reset). */
    private YYSystem start() throws Exception {
        // Clearing the private static instance field makes getInstance build a new object; without
        // this, every test would share one built with an earlier test's context and service.
        Field instance = YYSystem.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        YYSystem started = YYSystem.getInstance();
        // Idles the main looper and sleeps 10 ms up to 500 times, about five seconds, so the bind
        // callback runs and gGAID fills. If it never fills, the loop simply ends and the
        // assertions see an empty GAID.
        for (int i = 0; i < 500 && started.gGAID.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return started;
    }

    private SharedPreferences devicePrefs() {
        // GetDeviceID keeps its result in these preferences under device_id; clearing them lets a
        // later start() choose again.
        return app.getSharedPreferences("device.xml", Context.MODE_PRIVATE);
    }

    private ShadowTelephonyManager sim() {
        return shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @Test
    public void appIdentityComesFromThePackage() {
        assertEquals("YYSystem", sys.appName);
        assertEquals("com.pellalix.system", sys.bundleId);
        assertEquals("1.0", sys.appVersionName);
        assertEquals(1, sys.appVersionCode);
        // appVersion is the version name followed by the code in parentheses, so 1.0 and 1 give
        // 1.0(1).
        assertEquals("1.0(1)", sys.appVersion);
        assertEquals(sys.appName, sys.GetAppName(ctx));
        assertEquals(sys.appVersion, sys.GetAppVersion(ctx));
    }

    @Test
    public void gaidComesFromPlayServices() {
        assertEquals(gms.id, sys.gGAID);
    }

    @Test
    public void deviceIdTakesImeiFirstAndKeepsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sim().setImei(0, "356938035643809");
        sim().setDeviceId(1, "356938035643817");
        // An OAID is set as well, to show that the IMEI outranks it.
        sys.devOaid = "5b1d7e3c";
        assertEquals("356938035643809", sys.GetDeviceID(ctx));
        assertEquals("356938035643809", devicePrefs().getString("device_id", null));

        // After the IMEI changes and the app restarts, the first IMEI still comes back, so the
        // stored ID wins over a fresh read.
        sim().setImei(0, "490154203237518");
        assertEquals("356938035643809", start().GetDeviceID(ctx));
    }

    @Test
    public void deviceIdTakesOaidOnlyWithMoreThanTwoDistinctCharactersElseGaid() throws Exception {
        // abab has only two distinct characters, a and b, so it is rejected and the GAID is used;
        // abca has three, so it is taken.
        sys.devOaid = "abab";
        assertEquals(gms.id, sys.GetDeviceID(ctx));

        // Clears the stored ID first; otherwise the restart would return the GAID kept from the
        // first call.
        devicePrefs().edit().clear().commit();
        sys = start();
        sys.devOaid = "abca";
        assertEquals("abca", sys.GetDeviceID(ctx));
    }

    @Test
    public void deviceIdFallsBackToAndroidIdUuidButTakesWidevineForTheKnownBadOne() throws Exception {
        // With no GAID, no OAID and no phone permission, the ID is the name-based (MD5, version 3)
        // UUID of the Android ID's UTF-8 bytes.
        sys.gGAID = "";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0d9be1a34c77");
        assertEquals(UUID.nameUUIDFromBytes("5f2c0d9be1a34c77".getBytes(StandardCharsets.UTF_8)).toString(),
                sys.GetDeviceID(ctx));

        devicePrefs().edit().clear().commit();
        sys = start();
        sys.gGAID = "";
        // For this particular Android ID, the test expects the Widevine ID instead of the UUID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertFalse(sys.gWidevineID.isEmpty());
        assertEquals(sys.gWidevineID, sys.GetDeviceID(ctx));
    }

    @Test
    public void widevineIdIsTheDeviceIdInLowercaseHex() {
        // Each byte becomes two lowercase hex digits with leading zeros kept, so 00 0a 7f 80 ff
        // gives 000a7f80ff; 0x80 and 0xff check that negative Java bytes are read as unsigned.
        ShadowMediaDrm.deviceUniqueId = new byte[] {0x00, 0x0a, 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("000a7f80ff", YYSystem.getWidevineID());
    }

    @Test
    public void telephonyIdsNeedPhoneStateAndAreReadOnce() {
        sim().setImei(0, "356938035643809");
        // Without READ_PHONE_STATE, the getters answer "unknown" instead of throwing.
        assertEquals("unknown", sys.GetImeiN(ctx, 0));
        assertEquals("unknown", sys.GetIMSI(ctx));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sim().setDeviceId(1, "356938035643817");
        sim().setMeid("A0000030A2D1F5");
        sim().setSubscriberId("310260000000000");
        sim().setSimSerialNumber("89014103211118510720");
        sim().setLine1Number("+15555215554");
        assertEquals("356938035643809", sys.GetImeiN(ctx, 0));
        assertEquals("356938035643817", sys.GetImeiN(ctx, 1));
        assertEquals("A0000030A2D1F5", sys.GetMeid(ctx));
        assertEquals("310260000000000", sys.GetIMSI(ctx));
        assertEquals("89014103211118510720", sys.GetICCID(ctx));
        assertEquals("+15555215554", sys.GetLine1Number(ctx));

        // The changed IMEI is not seen, because the value read earlier is kept for the life of
        // this YYSystem.
        sim().setImei(0, "490154203237518");
        assertEquals("356938035643809", sys.GetImeiN(ctx, 0));
    }

    @Test
    public void appListHasEachLauncherPackage() {
        ComponentName launcher = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        List<String> names = new ArrayList<>();
        assertEquals(1, sys.GetAppList(ctx, names));
        assertEquals(Arrays.asList("com.example.notes"), names);
        // A null list gives -1 instead of a count.
        assertEquals(-1, sys.GetAppList(ctx, null));
    }

    @Test
    public void openBrowserStartsAViewIntentOrSaysFalse() {
        assertTrue(YYSystem.openBrowser(ctx, "https://example.com/"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());

        // With checkActivities on, Robolectric fails startActivity for an intent that no activity
        // resolves, so openBrowser returns false.
        shadowOf(app).checkActivities(true);
        assertFalse(YYSystem.openBrowser(ctx, "https://example.com/"));
    }

    @Test
    public void isRootWhenAnSuPathExists() throws Exception {
        // isRoot checks su paths such as /su on the host filesystem, which Robolectric tests reach
        // through java.io.File; assertTrue on createNewFile fails the test if the runner can't
        // write there.
        File su = new File("/su");
        assertFalse(sys.isRoot());
        assertTrue(su.createNewFile());
        try {
            assertTrue(sys.isRoot());
        } finally {
            // Deleted in finally so that a failed assertion doesn't leave /su behind for later
            // runs or tests.
            su.delete();
        }
    }
}
