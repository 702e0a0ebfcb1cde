/*
 * Checks that NotificationService posts the server's notifications with a link back to
 * StartupActivity, and that a later check does not post them again.
 */
package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.startStandIns;
import static com.selvavia.apps.boardbus.StandInRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    @Test
    public void theServersNotificationsArePostedOnceEachOpeningStartup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device id is made unique with nanoTime so that no earlier run or test has used it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-" + System.nanoTime());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create and startCommand run the service's own callbacks, giving an instance whose inner
        // tasks the test calls directly.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();

        // the task that the service's timer runs first 30 s after the start
        service.new ReminderTaskCheckNotification().run();

        // Posting happens off the test thread, so the count is polled; id 1 must be the welcome
        // notification, opening StartupActivity.
        waitFor(() -> shadowOf(notificationManager).size() == 2);
        Notification welcome = shadowOf(notificationManager).getNotification(1);
        assertEquals("Welcome to Board Bus", shadowOf(welcome).getContentTitle());
        assertEquals(StartupActivity.class.getName(),
                shadowOf(welcome.contentIntent).getSavedIntent().getComponent().getClassName());

        // After clearing them, a direct run of the check must post nothing, so each notification
        // is shown once.
        notificationManager.cancelAll();
        service.new ThreadCheckNotification().run();
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
