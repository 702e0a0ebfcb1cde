/*
 * Shows an update prompt whose tap opens the update URL passed in the intent. When the priority id
 * is "1" it also offers "not now", which signs the user in with the email and password stored in
 * the local database and, on success, continues to the search screen. The sign-in runs on a worker
 * thread that talks to the main server over a socket and hands each UI step back through
 * runOnUiThread. The progress dialog opened before selectEmail is the one the thread and
 * selectEmail dismiss, so showProgressDialog must run first.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class AppUpdateActivity extends AppCompatActivity {

    // Display elements
    private ProgressDialog progressDialog;
    private TextView tvNotNow;
    private RelativeLayout rlConnectionError, rlUpdate;

    // Local Variables
    private String getEmail, getPassword, getAppVersionPriorityId, getAppVersionUrl;
    private AppSocket appSocket;
    private final String fontHarabara = "fonts/harabara/harabara.ttf", emailPattern
            = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        Bundle b = getIntent().getExtras();
        // Both extras are required: the priority id is compared with "1" and the URL is parsed
        // when the update area is tapped.
        getAppVersionPriorityId = b.getString("appVersionPriorityId");
        getAppVersionUrl = b.getString("appVersionUrl");

        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        tvNotNow = (TextView) findViewById(R.id.notNowTxtView);
        // INVISIBLE keeps the space for "not now" in the layout while hidden; it is made visible
        // below only for priority "1".
        tvNotNow.setVisibility(View.INVISIBLE);

        // Custom Font
        Typeface tfHarabara = Typeface.createFromAsset(getAssets(), fontHarabara);

        TextView txtViewAppName = (TextView) findViewById(R.id.appNameTxtView);
        txtViewAppName.setTypeface(tfHarabara);

        rlUpdate = (RelativeLayout) findViewById(R.id.secondRelativeLayout);
        rlUpdate.setClickable(true);
        rlUpdate.setFocusable(true);
        // The whole second layout acts as the update button, with a ripple background for touch
        // feedback.
        rlUpdate.setBackgroundResource(R.drawable.ripple_bg);

        // The update may be skipped only for priority "1"
        if (getAppVersionPriorityId.equals("1")) {
            tvNotNow.setVisibility(View.VISIBLE);

            tvNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog("", "Please wait...");
                    selectEmail();
                }
            });
        }

        rlUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is opened with ACTION_VIEW, so whichever app handles its scheme takes
                // over.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppVersionUrl)));
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final Runnable userAuthenticationTask = new Runnable() {
        @Override
        public void run() {
            try {
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());
                BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));

                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);
                // Request code 1 with the stored email and password, separated by pipes.
                pw.println("1|" + getEmail + "|" + getPassword + "\n");
                pw.flush();

                String serverResponse = bf.readLine();

                // Reply "1" means signed in, "0" an unverified account and an empty line wrong
                // credentials; anything else, including null when the server closes without a
                // line, shows the generic error.
                if ("1".equals(serverResponse)) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }

                    startActivity(new Intent(AppUpdateActivity.this, SearchActivity.class));
                } else if ("0".equals(serverResponse)) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                errorAlertBoxEmail("Access denied", "Your account is not verified.\nPlease go to your email and fallow the verification steps.");
                            }
                        });
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }
                } else if ("".equals(serverResponse)) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                errorAlertBox("Access denied", "Wrong account credentials.");
                            }
                        });
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                errorAlertBox("Error", "An error has occurred, please try again later. Our technical support team has been notified. We apologize for any inconvenience.");
                            }
                        });
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }
                }

                soc.close();
            } catch (IOException e) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            rlConnectionError.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };
    /**
     * A Thread can be started only once, so selectEmail replaces this one after it has terminated.
     */
    public Thread userAuthentication = new Thread(userAuthenticationTask);

    public void selectEmail() {
        DbHelper dbHelper = new DbHelper(this);
        // Opens its own DbHelper; selectPassword opens another, so the email helper is closed
        // before that call on the success path.
        dbHelper.open();

        Cursor c = dbHelper.selectEmail();
        int cursorCounter = c.getCount();
        getEmail = "";

        // Sign-in is tried only when exactly one email row exists; zero or several rows send the
        // user to the welcome screen instead.
        if (cursorCounter == 1) {
            if (c.moveToFirst()) {
                do {
                    getEmail = c.getString(0);
                } while (c.moveToNext());

                if (getEmail != null) {
                    if (getEmail.matches(emailPattern)) {
                        dbHelper.close();
                        // The password must be loaded before the thread starts, because the task
                        // reads getPassword when it builds the request.
                        selectPassword();

                        if (userAuthentication.getState() == Thread.State.TERMINATED) {
                            userAuthentication = new Thread(userAuthenticationTask);
                        }
                        // Starting only from NEW means a second tap while a sign-in is still
                        // running starts nothing.
                        if (userAuthentication.getState() == Thread.State.NEW) {
                            userAuthentication.start();
                        }
                    } else {
                        progressDialog.dismiss();
                        startActivity(new Intent(AppUpdateActivity.this, WelcomeActivity.class));
                    }
                } else {
                    progressDialog.dismiss();
                    startActivity(new Intent(AppUpdateActivity.this, WelcomeActivity.class));
                }
            }
        } else {
            progressDialog.dismiss();
            startActivity(new Intent(AppUpdateActivity.this, WelcomeActivity.class));
        }

        c.close();
        dbHelper.close();
    }

    public void selectPassword() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        Cursor c = dbHelper.selectPassword();
        int cursorCounter = c.getCount();
        // The empty string stays when there is not exactly one password row, so the request then
        // carries an empty password.
        getPassword = "";

        if (cursorCounter == 1) {
            if (c.moveToFirst()) {
                do {
                    getPassword = c.getString(0);
                } while (c.moveToNext());
            }
        }

        c.close();
        dbHelper.close();
    }

    private void errorAlertBox(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // Ok leaves for the home screen; the dialog cannot be cancelled, so this button is its
        // only exit.
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    private void errorAlertBoxEmail(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unverified accounts are sent to the email verification screen rather than home.
                startActivity(new Intent(AppUpdateActivity.this, EmailValidationAlertActivity.class));
            }
        });

        alertDialog.show();
    }

    public void showProgressDialog(String title, String message) {
        // The indeterminate dialog is kept in a field so the worker thread and selectEmail can
        // dismiss it later; each call replaces the reference.
        progressDialog = ProgressDialog.show(this, title, message, true);
    }
}
