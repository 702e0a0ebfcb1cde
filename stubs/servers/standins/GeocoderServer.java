// Stand-in for the reverse geocoder that LocationInfo calls
// (https://maps.googleapis.com/maps/api/geocode/json?latlng=LAT,LNG&sensor=true), on port 443. It
// answers the known place of geocoder.txt nearest to the coordinates, within a few kilometres, as
// the JSON LocationInfo reads, and "ZERO_RESULTS" when none is near. Its TLS certificate is a
// self-signed one for maps.googleapis.com that the JDK's keytool makes in target/ on first start;
// the tests' JVM trusts that key store (-Djavax.net.ssl.trustStore in the pom).

package standins;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeocoderServer {

    public static final int PORT = 443;
    static final File KEY_STORE = new File("target/geocoder-tls.p12");
    static final String KEY_STORE_PASSWORD = "stand-in";
    static final double NEAR_KM = 3;
    // the fields of geocoder.txt after lat|lng, as address component types
    static final String[] TYPES = {"route", "sublocality_level_1", "locality", "administrative_area_level_1", "country", "postal_code"};

    private final File dataDir;

    public GeocoderServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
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

    static SSLContext sslContext() throws IOException {
        try {
            if (!KEY_STORE.exists()) {
                KEY_STORE.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "geocoder", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=maps.googleapis.com",
                        "-ext", "SAN=dns:maps.googleapis.com", "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                        "-storepass", KEY_STORE_PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + KEY_STORE);
                }
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    String answer(String query) throws IOException {
        // Only latlng is read from the query; any other parameter, such as the API key the real
        // Geocoding service requires, is ignored.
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
        // The answer holds at most one result, built from the nearest place's fields, and each
        // component has only long_name and types. The real Geocoding API returns a list of results
        // whose components also carry short_name, and each result there also has
        // formatted_address, geometry and place_id.
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":[" + components + "]}]}";
    }
}
