/*
 * Robolectric tests of what StartupActivity opens at launch, given the account and version data
 * that the StandIns servers hold. No stored account leads to Welcome and starts
 * NotificationService, and a verified account leads to Search. A password changed elsewhere gives
 * an Access denied alert and then LogIn, a newer version opens AppUpdateActivity, and a stopped
 * app server shows the connection error. The servers start once for the class, so each signing-in
 * test uses its own account name, and a test that changes shared state puts it back in a finally
 * block.
 */
package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import standins.StandIns;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    @Test
    public void withNoStoredAccountStartupOpensWelcomeAndStartsTheNotificationService() throws Exception {
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);

        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(startup));
    }

    @Test
    public void withAStoredVerifiedAccountStartupOpensSearch() throws Exception {
        signedInAccount("startup", "secret1");

        assertEquals(SearchActivity.class.getName(), nextStarted(Robolectric.setupActivity(StartupActivity.class)));
    }

    @Test
    public void aStoredPasswordChangedElsewhereIsDeniedAndItsOkOpensLogIn() throws Exception {
        String email = signedInAccount("stale", "secret1");
        // The line has the shape of AppServer's request 10, which sets the password to secret2
        // when the email and secret1 match, so the stored secret1 no longer signs in.
        request("10|" + email + "|secret1|secret2");
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);

        AlertDialog alert = alertTitled("Access denied");
        assertEquals("Wrong account credentials.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), nextStarted(startup));
    }

    @Test
    public void aNewerVersionOpensTheUpdateWhoseNotNowSignsIn() throws Exception {
        signedInAccount("update", "secret1");
        File version = new File(DATA, "version.txt");
        byte[] current = Files.readAllBytes(version.toPath());
        // AppServer's request 11 compares field 0 with the app's version and, when they differ,
        // answers fields 1 and 2, here priority 1 and the store link; version.txt is read at each
        // request, so this write takes effect at once.
        Files.write(version.toPath(), "2.0|1|market://details?id=com.selvavia.apps.boardbus\n".getBytes());
        AppUpdateActivity update;
        try {
            StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
            // The update screen is built from the very intent that startup started, which is
            // polled for until it appears.
            update = Robolectric.buildActivity(AppUpdateActivity.class, waitFor(() -> shadowOf(startup).getNextStartedActivity())).setup().get();
        } finally {
            Files.write(version.toPath(), current);
        }

        update.findViewById(R.id.notNowTxtView).performClick();

        assertEquals(SearchActivity.class.getName(), nextStarted(update));
    }

    @Test
    public void notNowWithoutAReplyShowsTheErrorAndAfterADroppedConnectionTheNextTapSignsIn() throws Exception {
        signedInAccount("notnow", "secret1");
        // The extras carry what an update reply holds, priority 1 and the store link, so the
        // screen opens without going through startup.
        Intent intent = new Intent().putExtra("appVersionPriorityId", "1").putExtra("appVersionUrl", "market://details?id=com.selvavia.apps.boardbus");
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
        View notNow = update.findViewById(R.id.notNowTxtView);
        // The two broken-server runs differ only in their flag: the first tap must end in an alert
        // titled Error and the second in the connection error, while the third tap, outside both,
        // must reach Search.
        withBrokenAppServer(false, () -> {
            notNow.performClick();
            return alertTitled("Error");
        });
        withBrokenAppServer(true, () -> {
            notNow.performClick();
            return waitFor(() -> connectionErrorShown(update));
        });

        notNow.performClick();

        assertEquals(SearchActivity.class.getName(), nextStarted(update));
    }

    @Test
    public void withTheAppServerStoppedStartupShowsTheConnectionError() throws Exception {
        StandIns.appServer.stop();
        try {
            StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);

            waitFor(() -> startup.findViewById(R.id.connectionErrorLayout).getVisibility() == View.VISIBLE);
        } finally {
            StandIns.appServer.start();
        }
    }
}
