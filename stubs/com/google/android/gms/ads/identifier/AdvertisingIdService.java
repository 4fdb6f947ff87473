/*
 * Stand-in for Google Play services' advertising-ID service, which no registry serves. It is the
 * binder that the service hands out: it answers the advertising-ID call (code 1 on
 * IAdvertisingIdService) with an ID made once per stand-in, as a device has one.
 */
package com.google.android.gms.ads.identifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();

    /**
     * Makes a new stand-in the service that Robolectric binds for the advertising-ID intent.
     */
    public static AdvertisingIdService register(Application app) {
        AdvertisingIdService service = new AdvertisingIdService();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 1 is answered; other codes fall to Binder's default, which returns false,
        // whereas the real service also answers further calls such as its limit-ad-tracking flag.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}
