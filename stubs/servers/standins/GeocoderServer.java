// Stand-in for the reverse geocoder that LocationInfo calls
// (http://maps.googleapis.com/maps/api/geocode/json?latlng=LAT,LNG&sensor=true), on port 80. It
// answers the known place of geocoder.txt nearest to the coordinates, within a few kilometres, as
// the JSON LocationInfo reads, and "ZERO_RESULTS" when none is near.

package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocoderServer {

    public static final int PORT = 80;
    static final double NEAR_KM = 3;
    // the fields of geocoder.txt after lat|lng, as address component types
    static final String[] TYPES = {"route", "sublocality_level_1", "locality", "administrative_area_level_1", "country", "postal_code"};

    private final File dataDir;

    public GeocoderServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/maps/api/geocode/json", exchange -> {
            String json;
            try {
                json = answer(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8.name()));
            } catch (RuntimeException e) {
                json = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            LineServer.respond(exchange, 200, json);
        });
        server.start();
    }

    String answer(String query) throws IOException {
        String latLng = query.replaceAll(".*latlng=([^&]*).*", "$1");
        double lat = Double.parseDouble(latLng.split(",")[0]), lng = Double.parseDouble(latLng.split(",")[1]);
        String[] nearest = null;
        double nearestKm = NEAR_KM;
        for (String[] place : LineServer.rows(new File(dataDir, "geocoder.txt"))) {
            double km = AppServer.km(place, 0, lat, lng);
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        }
        StringBuilder components = new StringBuilder();
        for (int i = 0; i < TYPES.length; i++) {
            components.append(i == 0 ? "" : ",").append("{\"long_name\":\"").append(nearest[i + 2].replace("\"", "\\\""))
                    .append("\",\"types\":[\"").append(TYPES[i]).append("\"]}");
        }
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":[" + components + "]}]}";
    }
}
