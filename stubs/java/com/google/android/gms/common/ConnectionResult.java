// Stand-in for Play services' ConnectionResult (not served; Play services is a host that can't run here).
// Only passed to onConnectionFailed, which this stand-in never calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
