// Stand-in for Google Play services' fused location provider, which this machine lacks: only the
// members the app calls, handing on to Android's LocationManager GPS provider.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}

    public void onLocationAvailability(LocationAvailability availability) {}
}
