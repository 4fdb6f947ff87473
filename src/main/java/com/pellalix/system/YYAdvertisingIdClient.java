/*
 * Reads the advertising ID by binding the Play services identifier service and making one raw
 * binder call. getAdvertisingIdInfo binds, then blocks on the Connection's latch until
 * onServiceConnected hands over the binder. It then sends transaction 1 with the interface token
 * and reads the reply's exception header, then its string, and it unbinds in every case once the
 * bind has succeeded. The Connection is the only state shared between the main thread, which
 * delivers the callback, and the caller's thread.
 */
package com.pellalix.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID (GAID) from Google Play services' advertising-ID service.
 * Must not be called on the main thread: the service connects there.
 */
public class YYAdvertisingIdClient {
    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    private static final class Connection implements ServiceConnection {
        private final CountDownLatch connected = new CountDownLatch(1);
        /**
         * It is volatile because onServiceConnected writes it on the main thread while the waiting
         * thread reads it after the latch opens.
         */
        private volatile IBinder binder = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        Connection connection = new Connection();
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services can't be bound");
        }
        try {
            // Waits a bounded time for the binder; none means the service doesn't answer.
            connection.connected.await(10, TimeUnit.SECONDS);
            // The boolean that await returns is ignored, so a timeout shows up here as a binder
            // that is still null.
            if (connection.binder == null) {
                throw new IOException("Google Play services doesn't answer");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                connection.binder.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the string is
                // read, so a failed call never turns into an ID.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Runs after a timeout, a missing binder or a throwing transaction as well; this point
            // is reached only after bindService returned true.
            context.unbindService(connection);
        }
    }
}
