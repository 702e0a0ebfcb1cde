// Stand-in for the Google Maps Android API (play-services-maps) so the app builds and runs without
// Google Play services: it keeps what the app gives it and draws nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public static final class Builder {

        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
