// Stand-in for Play services' LocationServices (the fused provider lives in the Play services
// app, a host that can't run here). FusedLocationApi hands on to the framework's LocationManager:
// last known location of an enabled provider, and updates from every enabled provider forwarded to the
// app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    /** Token passed to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, Forwarder> forwarders =
                Collections.synchronizedMap(new IdentityHashMap<LocationListener, Forwarder>());

        private FusedLocationProviderApi() {
        }

        /** The newest last-known fix among the enabled providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            if (manager == null) {
                return null;
            }
            // Keeps the fix with the newest time among enabled providers rather than fusing them,
            // so a newer but coarser fix beats an older, more accurate one.
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    continue;
                }
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /** Registers with every enabled provider and forwards fixes on the main thread. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // Play services throws IllegalStateException when the client is not yet connected;
            // this stub registers anyway and only drops fixes once the client reports
            // disconnected.
            LocationManager manager = locationManager(client);
            if (manager == null || listener == null) {
                return;
            }
            removeLocationUpdates(client, listener);
            Forwarder forwarder = new Forwarder(client, manager, listener, request.getNumUpdates());
            forwarders.put(listener, forwarder);
            for (String provider : manager.getProviders(true)) {
                try {
                    // Asks every enabled provider for every fix (0 ms, 0 m), whereas the fused
                    // provider follows the request's interval and priority; only the update count
                    // is honoured here.
                    manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider not usable: skip it
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forwarder forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                forwarder.stop();
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (client == null || client.getContext() == null) {
                return null;
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** Passes framework fixes to the app's listener until stopped, out of updates, or disconnected. */
        private final class Forwarder implements android.location.LocationListener {

            private final GoogleApiClient client;
            private final LocationManager manager;
            private final LocationListener target;
            private int remaining;
            private boolean stopped;

            Forwarder(GoogleApiClient client, LocationManager manager, LocationListener target, int numUpdates) {
                this.client = client;
                this.manager = manager;
                this.target = target;
                this.remaining = numUpdates;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (stopped) {
                    return;
                }
                if (!client.isConnected()) {
                    finish();
                    return;
                }
                remaining--;
                if (remaining <= 0) {
                    finish();
                }
                target.onLocationChanged(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            private void finish() {
                forwarders.remove(target, this);
                stop();
            }

            void stop() {
                stopped = true;
                manager.removeUpdates(this);
            }
        }
    }
}
