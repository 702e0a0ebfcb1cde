/*
 * Launch screen that decides where the app opens. onCreate starts NotificationService and the
 * checkAppVersion thread, which sends the installed version name to the server. A reply of "0"
 * signs in the stored account, a reply containing "|" opens AppUpdateActivity, anything else shows
 * an error alert. Signing in calls selectAccount first, which fills getEmail and getPassword for
 * userAuthentication to send. Alerts are posted to the main thread, and their Ok opens a given
 * screen or the home screen.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;

public class StartupActivity extends AppCompatActivity {

    // Display elements
    private RelativeLayout rlConnectionError;

    // Local Variables
    private String getEmail, getPassword;
    private AppSocket appSocket;
    private final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_startup);

        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        // the periodic notification check
        startService(new Intent(this, NotificationService.class));

        // A Thread can be started only once, a second start throwing IllegalThreadStateException,
        // so this instance's thread is started only while still NEW.
        if (checkAppVersion.getState() == Thread.State.NEW) {
            checkAppVersion.start();
        }
    }

    // asks the server whether this version is the latest, then signs in the stored account
    public Thread checkAppVersion = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // The message is "11" and this package's versionName joined by "|"; looking up the
                // app's own package can throw NameNotFoundException, caught below.
                String serverResponse = appSocket.request("11|" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                if ("0".equals(serverResponse)) {
                    // Runs on this same worker thread, so its request stays off the main thread
                    // and its IOException, ConnectException included, reaches the handlers below.
                    userAuthentication();
                } else if (serverResponse != null && serverResponse.contains("|")) {
                    // split takes a regex, so the bar is escaped; reply "2|x" gives ["2", "x"],
                    // element 0 becoming appVersionPriorityId and element 1 appVersionUrl.
                    List<String> values = Arrays.asList(serverResponse.split("\\|"));
                    Intent i = new Intent(StartupActivity.this, AppUpdateActivity.class);
                    i.putExtra("appVersionPriorityId", values.get(0));
                    i.putExtra("appVersionUrl", values.get(1));
                    startActivity(i);
                } else {
                    alertBox("Error", "An error has occurred, please try again later. Our technical support team has been notified. We apologize for any inconvenience.", null);
                }
            } catch (ConnectException ce) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlConnectionError.setVisibility(View.VISIBLE);
                    }
                });
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    });

    // signs in the stored account, as AppUpdateActivity does
    private void userAuthentication() throws IOException {
        selectAccount();

        // selectAccount leaves an empty string when no single row is stored, and an empty or
        // malformed email fails the pattern, so the user goes to WelcomeActivity with no request
        // sent.
        if (getEmail == null || !getEmail.matches(emailPattern)) {
            startActivity(new Intent(StartupActivity.this, WelcomeActivity.class));
            return;
        }

        // The same log-in message as LoginActivity; an empty reply means the stored credentials
        // were refused, and the alert's Ok opens LoginActivity.
        String serverResponse = appSocket.request("1|" + getEmail + "|" + getPassword);

        if ("1".equals(serverResponse)) {
            startActivity(new Intent(StartupActivity.this, SearchActivity.class));
        } else if ("0".equals(serverResponse)) {
            alertBox("Access denied", "Your account is not verified.\nPlease go to your email and fallow the verification steps.",
                    new Intent(StartupActivity.this, EmailValidationAlertActivity.class));
        } else if ("".equals(serverResponse)) {
            alertBox("Access denied", "Wrong account credentials.", new Intent(StartupActivity.this, LoginActivity.class));
        } else {
            alertBox("Error", "An error has occurred, please try again later. Our technical support team has been notified. We apologize for any inconvenience.", null);
        }
    }

    // reads the stored email and password
    public void selectAccount() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        // Reset first so values from an earlier call never survive; each value is read from column
        // 0 only when its query returns exactly one row.
        getEmail = "";
        getPassword = "";
        Cursor c = dbHelper.selectEmail();
        if (c.getCount() == 1 && c.moveToFirst()) {
            getEmail = c.getString(0);
        }
        c.close();
        c = dbHelper.selectPassword();
        if (c.getCount() == 1 && c.moveToFirst()) {
            getPassword = c.getString(0);
        }
        c.close();

        dbHelper.close();
    }

    // shows an alert whose Ok opens the given screen, or the home screen when none is given
    private void alertBox(final String title, final String message, final Intent next) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(StartupActivity.this).create();

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no screen to open, Ok starts the launcher's home screen in a new
                        // task, leaving the app.
                        if (next != null) {
                            startActivity(next);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });

                alertDialog.show();
            }
        });
    }
}
