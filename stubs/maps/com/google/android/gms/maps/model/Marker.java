// Stand-in for the Google Maps Android API (play-services-maps) so the app builds and runs without
// Google Play services: it keeps what the app gives it and draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
