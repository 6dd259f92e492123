// Stand-in for Play services' ConnectionResult (the client works only through the Play services app, a host that can't run here).
// Only passed to onConnectionFailed, which this stand-in never calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
