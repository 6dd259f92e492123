// Stand-in for Play services' LocationRequest (its client works only through the Play services app, a host that can't run here): the number of updates wanted is honoured;
// the expiration time is only stored.
package com.google.android.gms.location;

public class LocationRequest {

    private int numUpdates = Integer.MAX_VALUE;
    private long expirationTime = Long.MAX_VALUE;

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setExpirationTime(long millis) {
        this.expirationTime = millis;
        return this;
    }

    int getNumUpdates() {
        return numUpdates;
    }
}
