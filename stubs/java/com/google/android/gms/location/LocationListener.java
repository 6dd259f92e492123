// Stand-in for Play services' location LocationListener (its client works only through the Play services app, a host that can't run here): receives forwarded fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
