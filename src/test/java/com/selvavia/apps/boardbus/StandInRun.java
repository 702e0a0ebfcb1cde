package com.selvavia.apps.boardbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import standins.AdServer;
import standins.AppServer;
import standins.StandIns;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

// Runs the app's jobs under Robolectric against the stand-in servers of stubs/, on this machine
// through the hosts file that surefire gives the JVM.
class StandInRun {

    static final File DATA = new File("target/stand-in-data"), MAIL = new File("target/mail");
    private static final AtomicInteger unique = new AtomicInteger();

    // starts the stand-ins once, on a copy of stubs/data that a test may change
    static void startStandIns() throws IOException {
        if (StandIns.appServer == null) {
            DATA.mkdirs();
            for (File f : new File("stubs/data").listFiles()) {
                Files.copy(f.toPath(), new File(DATA, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        StandIns.start(DATA, MAIL);
    }

    static String uniqueEmail(String name) {
        return name + unique.incrementAndGet() + "." + System.nanoTime() + "@boardbus.example";
    }

    // lets the app's threads run and its main looper work, its clock going as time does, until the
    // condition holds
    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("waited 30 s in vain");
        return null;
    }

    static String nextStarted(final Activity activity) throws Exception {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity()).getComponent().getClassName();
    }

    static AlertDialog alertTitled(final String title) throws Exception {
        return waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
        });
    }

    static boolean connectionErrorShown(Activity activity) {
        return activity.findViewById(R.id.connectionErrorLayout).getVisibility() == View.VISIBLE;
    }

    // a last known fix of the provider, taken at the given time
    static void fix(String provider, double lat, double lng, long time) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }

    static GoogleMap map(AppCompatActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static String request(String line) throws IOException {
        return new AppSocket().request(line);
    }

    // follows the newest link of the newest mail to the address, as its user would
    static void followVerificationLink(String email) throws IOException {
        List<String> mail = Files.readAllLines(new File(MAIL, email + ".txt").toPath(), StandardCharsets.UTF_8);
        String link = null;
        for (String line : mail) {
            link = line.startsWith("http://") ? line : link;
        }
        try (InputStream in = new URL(link).openStream()) {
            in.readAllBytes();
        }
    }

    static int mailsTo(String email) throws IOException {
        File box = new File(MAIL, email + ".txt");
        return box.exists() ? (int) Files.readAllLines(box.toPath()).stream().filter(l -> l.startsWith("Subject:")).count() : 0;
    }

    // an account made on the server, verified, and stored in the app's database
    static String signedInAccount(String name, String password) throws IOException {
        String email = uniqueEmail(name);
        request("2|" + email + "|" + password + "|Asha|Rao|model|15|device-" + email);
        followVerificationLink(email);
        storeAccount(email, password);
        return email;
    }

    static void storeAccount(String email, String password) {
        DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
        dbHelper.open();
        dbHelper.insertUserAccountDetails(email, password);
        dbHelper.close();
    }

    static String[] storedAccount() {
        DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
        dbHelper.open();
        Cursor c = dbHelper.db.rawQuery("SELECT email, password FROM userAccountInfo", null);
        String[] account = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        c.close();
        dbHelper.close();
        return account;
    }

    // runs the job while the app server reads each request and then closes the connection without a
    // reply, or resets it; then the stand-in serves again
    static void withBrokenAppServer(boolean reset, Callable<?> job) throws Exception {
        StandIns.appServer.stop();
        try {
            brokenAt(AppServer.PORT, reset, job);
        } finally {
            StandIns.appServer.start();
        }
    }

    // the same for the ad server, whose replies never come
    static void withSilentAdServer(Callable<?> job) throws Exception {
        StandIns.adServer.stop();
        try {
            brokenAt(AdServer.PORT, false, job);
        } finally {
            StandIns.adServer.start();
        }
    }

    static final AtomicInteger brokenServed = new AtomicInteger();

    // no thread of the app may die of what the broken server does
    private static void brokenAt(int port, boolean reset, Callable<?> job) throws Exception {
        ServerSocket broken = new ServerSocket();
        broken.setReuseAddress(true);
        while (!broken.isBound()) {
            try {
                broken.bind(new InetSocketAddress(port));
            } catch (BindException e) {
                Thread.sleep(20); // free once the stand-in's acceptor has left accept
            }
        }
        Thread server = new Thread(() -> {
            while (!broken.isClosed()) {
                try (Socket soc = broken.accept()) {
                    new BufferedReader(new InputStreamReader(soc.getInputStream())).readLine();
                    soc.setSoLinger(reset, 0);
                } catch (IOException e) {
                    // closed once the job is done
                }
                brokenServed.incrementAndGet();
            }
        });
        server.start();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            job.call();
        } finally {
            broken.close();
            server.join();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("crashed threads", "[]", crashes.toString());
    }
}
