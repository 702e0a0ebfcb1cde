// Starts the three stand-in servers of stubs/ on this machine: the app server (port 22001, its
// verification links on 22080), the ad server (23001) and the reverse geocoder (443, HTTPS).
// Usage: StandIns [data folder] [mail folder], by default stubs/data and target/mail.

package standins;

import java.io.File;
import java.io.IOException;

public class StandIns {

    public static AppServer appServer;
    public static AdServer adServer;
    public static GeocoderServer geocoderServer;

    // starts the three once; later calls return at once
    public static synchronized void start(File dataDir, File mailDir) throws IOException {
        if (appServer == null) {
            appServer = new AppServer(dataDir, mailDir);
            appServer.start();
            adServer = new AdServer(dataDir);
            adServer.start();
            geocoderServer = new GeocoderServer(dataDir);
            geocoderServer.start();
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        File mailDir = new File(args.length > 1 ? args[1] : "target/mail");
        start(dataDir, mailDir);
        System.out.println("Stand-ins running: app server on " + AppServer.PORT + " (links on " + AppServer.LINK_PORT + "), ad server on "
                + AdServer.PORT + ", geocoder on " + GeocoderServer.PORT + "; mails in " + mailDir.getAbsolutePath());
    }
}
