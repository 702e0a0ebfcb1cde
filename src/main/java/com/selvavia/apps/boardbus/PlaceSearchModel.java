/*
 * Holds one place row from the search reply, keeping every field as received and converting only
 * the last two arguments into latitude and longitude doubles.
 */
package com.selvavia.apps.boardbus;

public class PlaceSearchModel {
    private String placeIndexId, placeName, subLocality, locality, adminArea, countryName;
    private double placeLat, placeLng;

    public PlaceSearchModel(String placeIndexId, String placeName, String subLocality, String locality, String adminArea, String countryName, String placeLat, String placeLng) {
        this.placeIndexId = placeIndexId;
        this.placeName = placeName;
        this.subLocality = subLocality;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryName = countryName;
        // Double.parseDouble throws NumberFormatException on non-numeric text such as "null", so
        // one malformed row stops dataExtractor before any later rows are added.
        this.placeLat = Double.parseDouble(placeLat);
        this.placeLng = Double.parseDouble(placeLng);
    }

    public String getPlaceIndexId() {
        return placeIndexId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getLocality() {
        return locality;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountryName() {
        return countryName;
    }

    public double getPlaceLat() {
        return placeLat;
    }

    public double getPlaceLng() {
        return placeLng;
    }
}
