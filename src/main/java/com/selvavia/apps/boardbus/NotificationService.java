/*
 * Runs as a started background service that periodically asks a socket server for pending
 * notifications for this device and posts them. onStartCommand creates the AppSocket and
 * TelephonyManager kept in fields and schedules a timer; each tick spawns a thread that connects,
 * sends a request line with the device id, reads one reply line and hands its $-separated records
 * to showNotification. Each record is id|title|text and becomes a system notification that opens
 * StartupActivity. selectEmail separately loads a stored email address from the local database
 * into a field.
 */
package com.selvavia.apps.boardbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

    final private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private String getEmail = "";
    private TelephonyManager tm;
    private AppSocket appSocket;

    /**
     * @param intent
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    /**
     * onStartCommand() starts the periodic notification check.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Initialize the AppSocket class

        appSocket = new AppSocket();

        //get the phone manager

        tm = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Run the Scheduler
        Timer timer = new Timer(true);
        // Daemon timer: first check after 30000 ms (30 seconds), then every 14400000 ms (4 hours).
        timer.schedule(new ReminderTaskCheckNotification(), 30000, 14400000);


        // START_STICKY asks the system to restart the service after killing it, calling
        // onStartCommand again, which builds a new timer.
        return START_STICKY;
    }

    /**
     * select email function
     */
    public void selectEmail() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        Cursor cursor = dbHelper.selectEmail();
        int cursorCounter = cursor.getCount();
        // Reset first so a lookup returning zero or several rows leaves the field empty instead of
        // holding an earlier value.
        getEmail = "";
        // check if exactly one row was returned
        if (cursorCounter == 1) {
            // Take out first row
            if (cursor.moveToFirst()) {
                // With exactly one row this loop runs once.
                do {
                    getEmail = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    private void showNotification(String msg, List<String> allNotifications) throws InterruptedException {
        int icon = R.drawable.ic_stat_ic_launcher;
        int img = R.mipmap.ic_launcher;

        // Start
        Intent intent = null;
        // Only msg "1" maps to an activity; any other value leaves intent null.
        switch (msg) {
            case "1":
                intent = new Intent(this, StartupActivity.class);
                break;
        }
        // Request code 0 with no flags: every notification in the batch uses this one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        for (String getNotification : allNotifications) {
            // A record such as 7|Bus delayed|Route 4 runs late splits into id 7, title Bus delayed
            // and text Route 4 runs late; records with fewer than three parts or a non-numeric id
            // are skipped.
            List<String> notification = Arrays.asList(getNotification.split("\\|"));
            if (notification.size() < 3) {
                continue;
            }
            int notificationId;
            try {
                notificationId = Integer.parseInt(notification.get(0).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Half-second pause before each posted notification, so a batch of n records holds the
            // worker thread for about n/2 seconds.
            Thread.sleep(500);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            Notification n = mBuilder
                    .setSmallIcon(icon)
                    .setTicker(notification.get(1))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(notification.get(1))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notification.get(2)))
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(getResources(), img))
                    .setContentText(notification.get(2)).build();

            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Opaque green LED blinking 300 ms on and 1000 ms off.
            n.ledARGB = 0xff00ff00;
            n.ledOnMS = 300;
            n.ledOffMS = 1000;


            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A repeated id replaces the notification already shown under that id.
            notificationManager.notify(notificationId, n);
        }
    }

    class ReminderTaskCheckNotification extends TimerTask {
        @Override
        public void run() {
            // Network work runs on a new thread per tick, so the timer thread is not held by a
            // slow server.
            new Thread(new ThreadCheckNotification()).start();
        }
    }

    class ThreadCheckNotification implements Runnable {

        @Override
        public void run() {

            try {
                // Host comes statically from AppSocket and the port from the instance created in
                // onStartCommand, so this thread needs onStartCommand to have run.
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                // connect to the server
                Socket soc = new Socket(ia, appSocket.getServerPort());
                // Read data form the server
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        soc.getInputStream()));

                //get the data output and print on the server
                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);

                // Send request flag and device id
                pw.println("12|" + tm.getDeviceId() + "\n");
                pw.flush();

                // Read the Server response
                String serverResponse = br.readLine();

                // check if the server returned any notifications
                if (serverResponse != null && !serverResponse.equals("") && !serverResponse.equals("null")) {
                    // The whole reply is one line with records separated by $; an empty line, no
                    // line, or the literal text null means nothing to show.
                    List<String> allNotifications = Arrays.asList(serverResponse.split("\\$"));
                    // Show notification
                    showNotification("1", allNotifications);
                }

                // Close Server Connection
                soc.close();

            } catch (IOException e) {
                // Connection or read errors only print a trace; the next timer tick tries again.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

}
