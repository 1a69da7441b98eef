// Stand-in for Google Play services' fused location provider, which this machine lacks: only the
// members the app calls, handing on to Android's LocationManager GPS provider.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
