// Stand-in for the Board Bus ad server (bb-ad-ns01.boardbus.example, port 23001): an ad service, so
// a plain stand-in. Request 1 (email|password|lat|lng|osId) answers the ad of ads.txt whose area
// holds the user as adId|phone|url|image, the image a PNG of the data folder in URL-safe base64;
// "null" when no ad is near. Request 2 (email|password|adId|lat|lng) records the click.

package standins;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class AdServer {

    public static final int PORT = 23001;

    private final File dataDir;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;

    public AdServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        serverSocket = LineServer.listen(PORT, this::answer, received);
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    // the request lines received so far, oldest first
    public List<String> received() {
        return new ArrayList<>(received);
    }

    // ads.txt: ad id|phone, or 0 for a web ad|url, or 0|image file, or 0|lat|lng|radius in km
    String answer(String line) throws IOException {
        String[] f = line.split("\\|", -1);
        if (f[0].equals("2")) {
            return "1";
        }
        for (String[] ad : LineServer.rows(new File(dataDir, "ads.txt"))) {
            if (AppServer.km(ad, 4, Double.parseDouble(f[3]), Double.parseDouble(f[4])) <= Double.parseDouble(ad[6])) {
                String image = ad[3].equals("0") ? "0"
                        : Base64.getUrlEncoder().encodeToString(Files.readAllBytes(new File(dataDir, ad[3]).toPath()));
                return ad[0] + "|" + ad[1] + "|" + ad[2] + "|" + image;
            }
        }
        return "null";
    }
}
