// Stand-in for the Board Bus app server (bb-ns01.boardbus.example, port 22001), written from the
// app's own requests: one request line and one reply line per connection, fields split by '|' and
// rows by '$'. Accounts live in memory; places, routes and their stops, buses, the latest app
// version and notifications are read from the data files in its data folder at each request.
// Verification mails go to no one: they are written to its mail folder, and the link in them,
// served on port 22080, verifies the account.

package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class AppServer {

    /**
     * PORT takes the request lines, and LINK_PORT serves the verification links that writeMail
     * puts in each mail.
     */
    public static final int PORT = 22001, LINK_PORT = 22080;
    /**
     * Largest number of places that one reply of request 13 or 14 holds.
     */
    static final int PAGE_SIZE = 10;
    /**
     * NEAR_KM is how close a stop must be to a trip's start or end to count, and BUS_KMH is the
     * speed behind each bus's eta.
     */
    static final double NEAR_KM = 0.8, BUS_KMH = 20;

    /**
     * Accounts are keyed by email in the accounts map, so the email is not held here; dob stays
     * 0000-00-00 until request 9 sets it.
     */
    static class Account {
        String password, firstName, lastName, dob = "0000-00-00", deviceId, token;
        boolean verified;
    }

    private final File dataDir, mailDir;
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Notification ids already delivered, per device id, so that each notification reaches a
     * device once.
     */
    private final Map<String, Set<String>> sentNotifications = new HashMap<>();
    /**
     * Synchronized, since LineServer adds lines to it while a test may copy it through received().
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;
    private HttpServer linkServer;

    public AppServer(File dataDir, File mailDir) {
        this.dataDir = dataDir;
        this.mailDir = mailDir;
    }

    public void start() throws IOException {
        serverSocket = LineServer.listen(PORT, this::answer, received);
        linkServer = HttpServer.create(new InetSocketAddress(LINK_PORT), 0);
        linkServer.createContext("/verify", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only a query of the form token=<token> can verify; any other query, or none, gets
            // the 404 reply.
            boolean done = query != null && query.startsWith("token=") && verify(query.substring(6));
            LineServer.respond(exchange, done ? 200 : 404, done ? "Your Board Bus account is verified." : "Unknown link.");
        });
        linkServer.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        linkServer.stop(0);
    }

    // the request lines received so far, oldest first
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Synchronized like verify, so a request line and a link click never change accounts or
     * sentNotifications at the same time.
     */
    synchronized String answer(String line) throws IOException {
        String[] f = line.split("\\|", -1);
        switch (f[0]) {
            case "1": {
                Account a = signedIn(f[1], f[2]);
                // An empty reply means no account or a wrong password; otherwise 1 for verified
                // and 0 for not yet verified.
                return a == null ? "" : a.verified ? "1" : "0";
            }
            case "2":
            case "6":
                return createAccount(f);
            case "3": {
                Account a = signedIn(f[1], f[2]);
                if (a == null) {
                    return "0";
                }
                // Request 3 sends the verification mail again with the account's existing token.
                writeMail(f[1], a);
                return "1";
            }
            case "7": {
                Account a = signedIn(f[1], f[2]);
                return a == null ? "0" : a.firstName + "|" + a.lastName + "|" + a.dob;
            }
            case "8": {
                // Requests 8 and 9 find the account by email alone, with the new values in the
                // fields that follow it.
                Account a = accounts.get(f[1]);
                if (a == null) {
                    return "0";
                }
                a.firstName = f[2];
                a.lastName = f[3];
                return "1";
            }
            case "9": {
                Account a = accounts.get(f[1]);
                if (a == null) {
                    return "0";
                }
                a.dob = f[2];
                return "1";
            }
            case "10": {
                Account a = signedIn(f[1], f[2]);
                if (a == null) {
                    return "0";
                }
                a.password = f[3];
                return "1";
            }
            case "11": {
                String[] latest = rows("version.txt").get(0);
                // Only the first row of version.txt counts: with the row 2.0|1|url, a client on
                // 2.0 gets 0 and any other version gets 1|url.
                return latest[0].equals(f[1]) ? "0" : latest[1] + "|" + latest[2];
            }
            case "12":
                return notifications(f[1]);
            case "13":
                // Request 13 is the first page, so it starts after id 0; request 14 passes the
                // last id already shown.
                return places("0", f[1], f[2]);
            case "14":
                return places(f[1], f[2], f[3]);
            case "4":
                // Fields 2 to 5 are the trip's start latitude and longitude and its end latitude
                // and longitude.
                return routes(Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            case "15":
            case "16":
                // Requests 15 and 16 are acknowledged with 1 and change nothing.
                return "1";
            case "5":
                return buses(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            default:
                return "";
        }
    }

    private Account signedIn(String email, String password) {
        Account a = accounts.get(email);
        return a != null && a.password.equals(password) ? a : null;
    }

    // requests 2 and 6: email, password, first name, last name, model, release, device id
    private String createAccount(String[] f) throws IOException {
        // An email that is already taken answers 2, before any device check.
        if (accounts.containsKey(f[1])) {
            return "2";
        }
        boolean deviceHasAccount = false;
        for (Account other : accounts.values()) {
            // The loop goes over every account rather than stopping at the first match.
            deviceHasAccount |= other.deviceId.equals(f[7]);
        }
        // Only request 2 refuses a second account on the same device, answering 3; request 6
        // creates it anyway.
        if (f[0].equals("2") && deviceHasAccount) {
            return "3";
        }
        Account a = new Account();
        a.password = f[2];
        a.firstName = f[3];
        a.lastName = f[4];
        a.deviceId = f[7];
        // A random token per account is what the mailed link carries back to verify.
        a.token = UUID.randomUUID().toString();
        accounts.put(f[1], a);
        writeMail(f[1], a);
        return "1";
    }

    private void writeMail(String email, Account a) throws IOException {
        mailDir.mkdirs();
        // The file is opened for appending, so each resend from request 3 adds another mail under
        // the same email.
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(mailDir, email + ".txt"), true))) {
            pw.println("To: " + email);
            pw.println("Subject: Verify your Board Bus account");
            pw.println();
            pw.println("Hello " + a.firstName + ", please follow this link to verify your email address:");
            pw.println("http://localhost:" + LINK_PORT + "/verify?token=" + a.token);
            pw.println();
        }
    }

    /**
     * Synchronized because the HTTP server's thread calls it while request lines may be changing
     * accounts.
     */
    private synchronized boolean verify(String token) {
        for (Account a : accounts.values()) {
            if (a.token.equals(token)) {
                a.verified = true;
                return true;
            }
        }
        return false;
    }

    // notifications.txt: id|device id, or * for every device|title|text
    private String notifications(String deviceId) throws IOException {
        // Set.add returns false for an id already sent to this device, so a second request 12
        // leaves out everything delivered before.
        Set<String> sent = sentNotifications.computeIfAbsent(deviceId, k -> new HashSet<>());
        List<String> out = new ArrayList<>();
        for (String[] n : rows("notifications.txt")) {
            if ((n[1].equals("*") || n[1].equals(deviceId)) && sent.add(n[0])) {
                out.add(n[0] + "|" + n[2] + "|" + n[3]);
            }
        }
        // The reply is null when there is nothing new, and rows are joined with '$'.
        return out.isEmpty() ? "null" : String.join("$", out);
    }

    // places.txt: id|name|subLocality|locality|adminArea|country|lat|lng, by id
    private String places(String afterId, String query, String country) throws IOException {
        List<String> page = new ArrayList<>();
        for (String[] p : rows("places.txt")) {
            // Paging relies on places.txt listing ids in rising order: with 25 matches, afterId 0
            // gives ids 1 to 10 and afterId 10 gives 11 to 20. The name must contain the query,
            // ignoring case, and the country must equal the given one, ignoring case.
            if (page.size() < PAGE_SIZE && Integer.parseInt(p[0]) > Integer.parseInt(afterId)
                    && p[1].toLowerCase().contains(query.toLowerCase()) && p[5].equalsIgnoreCase(country)) {
                page.add(String.join("|", p));
            }
        }
        // An empty page answers 0.
        return page.isEmpty() ? "0" : String.join("$", page);
    }

    // routes.txt: id|name|class|terminus0|terminus1|via|service from|service to (HH:mm UTC)|minutes between buses
    // stops.txt: route id|name|lat|lng|minutes from terminus0, in the route's order
    private String routes(double fromLat, double fromLng, double toLat, double toLng) throws IOException {
        List<String> out = new ArrayList<>();
        List<String[]> stops = rows("stops.txt");
        for (String[] r : rows("routes.txt")) {
            // start is the route's first stop within NEAR_KM of the trip's start; end is the first
            // later stop within NEAR_KM of its end, so stops.txt must list each route's stops in
            // travel order.
            String[] start = null, end = null;
            for (String[] s : stops) {
                if (!s[0].equals(r[0])) {
                    continue;
                }
                if (start == null && km(s, 2, fromLat, fromLng) <= NEAR_KM) {
                    start = s;
                } else if (start != null && end == null && km(s, 2, toLat, toLng) <= NEAR_KM) {
                    end = s;
                }
            }
            // end is set only after start, so start is never null here.
            if (end != null) {
                // The departure is chosen so that the bus reaches the boarding stop no earlier
                // than now; both stop times are then that departure plus each stop's minutes.
                Calendar leaves = nextDeparture(r[6], r[7], Integer.parseInt(r[8]), Integer.parseInt(start[4]));
                // Each reply row has the route's own fields, then the boarding stop's lat, lng and
                // time, then the alighting stop's lat, lng and time.
                out.add(String.join("|", r) + "|" + start[2] + "|" + start[3] + "|" + time(leaves, Integer.parseInt(start[4]))
                        + "|" + end[2] + "|" + end[3] + "|" + time(leaves, Integer.parseInt(end[4])));
            }
        }
        // An empty reply means that no route serves both points.
        return String.join("$", out);
    }

    // the next time a bus leaves terminus0 that reaches the stop, offsetMinutes later, from now on
    static Calendar nextDeparture(String from, String to, int gap, int offsetMinutes) {
        // Each minute count is added to today's UTC midnight, so service times in routes.txt are
        // UTC.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar day = (Calendar) now.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int first = minutes(from), last = minutes(to);
        // The loop walks today's departures from first, gap minutes apart. For example, from 06:00
        // to 07:00 every 30 minutes with offset 10 and now 06:35, it skips 06:00 (arrival 06:10)
        // and returns 06:30 (arrival 06:40). At 07:20 it passes 07:00, and 07:30 exceeds last, so
        // it returns tomorrow's 06:00.
        for (int m = first; ; m += gap) {
            if (m > last) {
                day.add(Calendar.DATE, 1);
                m = first;
            }
            Calendar leaves = (Calendar) day.clone();
            leaves.add(Calendar.MINUTE, m);
            if (leaves.getTimeInMillis() + offsetMinutes * 60000L >= now.getTimeInMillis()) {
                return leaves;
            }
        }
    }

    // the route's buses, each busId|lat|lng|eta to the stop (H:mm)|destination
    // buses.txt: bus id|route id|lat|lng|destination
    private String buses(String rtId, double stopLat, double stopLng) throws IOException {
        List<String> out = new ArrayList<>();
        for (String[] b : rows("buses.txt")) {
            if (b[1].equals(rtId)) {
                // Straight-line distance at BUS_KMH, rounded to whole minutes: 5 km gives 15
                // minutes, shown as 0:15, and 25 km gives 75, shown as 1:15.
                long minutes = Math.round(km(b, 2, stopLat, stopLng) / BUS_KMH * 60);
                out.add(b[0] + "|" + b[2] + "|" + b[3] + "|" + String.format("%d:%02d", minutes / 60, minutes % 60) + "|" + b[4]);
            }
        }
        // A route with no buses in buses.txt answers an empty line.
        return String.join("$", out);
    }

    static int minutes(String hhmm) {
        String[] t = hhmm.split(":");
        // Minutes since midnight, so 06:30 gives 390.
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    static String time(Calendar leaves, int offsetMinutes) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The offset is added in milliseconds before formatting, so an offset that passes midnight
        // also moves the date.
        return df.format(leaves.getTimeInMillis() + offsetMinutes * 60000L);
    }

    // distance in kilometres from the point whose lat and lng stand in the row's given fields to lat, lng
    static double km(String[] row, int latField, double lat, double lng) {
        // Haversine distance on a sphere of radius 6371 km; the row's longitude is the field right
        // after latFieldt, as in stops' fields 2 and 3 or ads' fields 4 and 5.
        double lat1 = Math.toRadians(Double.parseDouble(row[latField])), lat2 = Math.toRadians(lat);
        double dLng = Math.toRadians(lng - Double.parseDouble(row[latField + 1]));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    // a data file's rows, fields split by '|', blank lines and '#' comments left out
    List<String[]> rows(String name) throws IOException {
        return LineServer.rows(new File(dataDir, name));
    }
}
