/*
 * Runs YYSystem once on a Robolectric device set up like a phone and prints each value it gathers,
 * asserting nothing. The device is prepared first: the advertising-ID service, telephony values,
 * an Android ID and one launcher activity. Next, the permission is granted and an activity is
 * handed over through ActivityManager before YYSystem.getInstance, which expects the context to be
 * set by then. The main looper is then pumped until the GAID arrives, and each getter is called
 * with the same context and printed.
 */
package com.pellalix.system;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.pellalix.android.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does an app's part on a Robolectric device and prints what each job gives.
 * Run with: mvn -q test -Dtest=YYSystemExample
 */
@RunWith(RobolectricTestRunner.class)
public class YYSystemExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The device: Google Play services, a SIM, an Android ID and one launcher app.
        AdvertisingIdService.register(app);
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
        sim.setImei(0, "356938035643809");
        sim.setDeviceId(1, "356938035643817");
        sim.setMeid("A0000030A2D1F5");
        sim.setSubscriberId("310260000000000");
        sim.setSimSerialNumber("89014103211118510720");
        sim.setLine1Number("+15555215554");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0d9be1a34c77");
        ComponentName launcher = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The app's part: it hands the library its activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityManager.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        YYSystem sys = YYSystem.getInstance();
        // Loops at most 500 times with a 10 ms sleep, about five seconds in all. Idling the main
        // looper lets the bind's onServiceConnected run, which the GAID read waits for, and the
        // loop stops as soon as gGAID is non-empty.
        for (int i = 0; i < 500 && sys.gGAID.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Context ctx = ActivityManager.getContext();
        List<String> apps = new ArrayList<>();

        System.out.println("app name:       " + sys.appName);
        System.out.println("bundle ID:      " + sys.bundleId);
        System.out.println("version:        " + sys.appVersion + " (name " + sys.appVersionName + ", code " + sys.appVersionCode + ")");
        System.out.println("GAID:           " + sys.gGAID);
        System.out.println("Widevine ID:    " + YYSystem.getWidevineID());
        System.out.println("device ID:      " + sys.GetDeviceID(ctx));
        System.out.println("Android ID:     " + sys.GetAndroidID(ctx));
        System.out.println("IMEI 0, 1:      " + sys.GetImeiN(ctx, 0) + ", " + sys.GetImeiN(ctx, 1));
        System.out.println("MEID:           " + sys.GetMeid(ctx));
        System.out.println("IMSI:           " + sys.GetIMSI(ctx));
        System.out.println("ICCID:          " + sys.GetICCID(ctx));
        System.out.println("line 1 number:  " + sys.GetLine1Number(ctx));
        // GetAppList fills the passed list and returns how many launcher packages it found, 1 here
        // for com.example.notes.
        System.out.println("launcher apps:  " + sys.GetAppList(ctx, apps) + " " + apps);
        System.out.println("rooted:         " + sys.isRoot());
        // openBrowser reports whether a view intent for the URL could be started.
        System.out.println("open URL:       " + YYSystem.openBrowser(ctx, "https://example.com/"));
    }
}
