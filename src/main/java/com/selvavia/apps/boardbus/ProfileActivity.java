/*
 * Shows the signed-in user's name and date of birth, fetched from a server over a socket, and lets
 * the user open screens to change them or log out. onCreate loads the stored email and password
 * from the local database, shows a progress dialog, then starts the checkProfileDetails thread,
 * which sends them in one request line and parses the pipe-separated reply. That thread posts
 * every view change back through runOnUiThread and fills fName and lName for the name row's click
 * handler. If the connection fails, it sets connectionLost, which makes both row click handlers do
 * nothing. Logout resets the stored account details and opens StartupActivity.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Created in showProgressDialog before the worker starts; the worker dismisses it on the
     * failure reply, success and IOException paths.
     */
    private ProgressDialog progressDialog;
    private AppSocket appSocket;
    private RelativeLayout rlName, rlDob, rlConnectionError;
    private TextView txtViewName, txtViewDob;
    /**
     * getEmail and getPassword come from the database in onCreate, while fName and lName are
     * written by the worker thread and stay null until a reply is parsed.
     */
    private String getEmail, getPassword, fName, lName;
    /**
     * Written by the worker thread on an IOException and read on the UI thread by both row click
     * handlers.
     */
    private boolean connectionLost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);
        rlName = (RelativeLayout) findViewById(R.id.nameLayout);
        rlDob = (RelativeLayout) findViewById(R.id.dobLayout);

        txtViewName = (TextView) findViewById(R.id.nameTxtView);
        txtViewDob = (TextView) findViewById(R.id.dobTxtView);

        rlName.setClickable(true);
        rlName.setFocusable(true);
        rlName.setBackgroundResource(R.drawable.rounded_corner_ripple_bg_with_shadow);

        rlDob.setClickable(true);
        rlDob.setFocusable(true);
        rlDob.setBackgroundResource(R.drawable.rounded_corner_ripple_bg_with_shadow);

        rlName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the reply arrives still opens the screen, passing whatever fName
                // and lName hold at that moment, possibly null.
                if (!connectionLost) {
                    Intent i = new Intent(ProfileActivity.this, ChangeNameActivity.class);
                    Bundle b = new Bundle();

                    b.putString("fName", fName);
                    b.putString("lName", lName);
                    b.putString("email", getEmail);

                    i.putExtras(b);
                    startActivity(i);
                }
            }
        });

        rlDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!connectionLost) {
                    Intent i = new Intent(ProfileActivity.this, ChangeDobActivity.class);
                    Bundle b = new Bundle();

                    // "Undefined" is the placeholder the worker writes when the server sends
                    // "0000-00-00", so the change screen gets "Date of birth" instead of that
                    // word.
                    if (!txtViewDob.getText().toString().equals("Undefined"))
                        b.putString("dob", txtViewDob.getText().toString());
                    else
                        b.putString("dob", "Date of birth");
                    b.putString("email", getEmail);

                    i.putExtras(b);
                    startActivity(i);
                }
            }
        });

        // The email and password must be loaded before the thread starts, because its request line
        // is built from them.
        selectEmail();
        selectPassword();

        showProgressDialog("", "Please wait...");

        // The thread is a field created with this activity instance, and calling start a second
        // time would throw IllegalThreadStateException, so it is started only while still NEW.
        if (checkProfileDetails.getState() == Thread.State.NEW)
            checkProfileDetails.start();

        Button btnLogout = (Button) findViewById(R.id.logoutBtn);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAlertBox("Warning", "Are you sure you want to logout?");
            }
        });
    }

    /**
     * Back opens SettingsActivity and finishes this screen rather than returning to the previous
     * entry on the stack.
     */
    @Override
    public void onBackPressed() {
        // Return to SettingsActivity
        startActivity(new Intent(ProfileActivity.this, SettingsActivity.class));
        finish();
    }

    /**
     * Built in the field initializer, so one thread exists per activity instance and can run only
     * once.
     */
    public Thread checkProfileDetails = new Thread(new Runnable() {
        @Override
        public void run() {
            Socket soc;
            BufferedReader br;
            OutputStream os;
            PrintWriter pw;
            String serverResponse;

            try {
                // An interrupt during this one-second pause lands in the InterruptedException
                // handler, and no request is sent.
                Thread.sleep(1000);
                soc = new Socket(InetAddress.getByName(AppSocket.getServerAddress()), appSocket.getServerPort());
                br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                os = soc.getOutputStream();
                pw = new PrintWriter(os);
                // The request is "7", the email and the password joined by "|"; println also
                // appends a line separator after the explicit "\n".
                pw.println("7|" + getEmail + "|" + getPassword + "\n");
                pw.flush();
                // Returns null if the server closes the stream without sending a line.
                serverResponse = br.readLine();

                // Both a null reply and "0" dismiss the dialog and show an error whose Ok button
                // opens SettingsActivity.
                if (serverResponse == null || serverResponse.equals("0")) {
                    try {
                        ProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                errorAlertBox("Error", "An error has occurred, please try again later." +
                                        " Our technical support team has been notified. We apologize for any inconvenience.");
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    // Splits on a literal pipe, escaped because split takes a regex; the code
                    // expects at least three fields. For example, "Ana|Silva|1990-05-12" shows
                    // "Ana Silva" and "1990-05-12".
                    final List<String> values = Arrays.asList(serverResponse.split("\\|"));

                    // Stored on the worker thread so the name row can forward them to
                    // ChangeNameActivity.
                    fName = values.get(0);
                    lName = values.get(1);

                    try {
                        ProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtViewName.setText(values.get(0) + " " + values.get(1));

                                // "0000-00-00" marks an unset date, shown as "Undefined" in the
                                // secondary text colour.
                                if (!values.get(2).equals("0000-00-00")) {
                                    txtViewDob.setText(values.get(2));
                                    txtViewDob.setTextColor(getResources().getColor(R.color.primary_text));
                                } else {
                                    txtViewDob.setText("Undefined");
                                    txtViewDob.setTextColor(getResources().getColor(R.color.secondary_text));
                                }
                                progressDialog.dismiss();
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                soc.close();
            } catch (IOException io) {
                // Covers host lookup, connect and read failures alike: the rows stop responding
                // and the connection error layout is shown.
                connectionLost = true;
                try {
                    ProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            rlConnectionError.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * Accepts the email only when exactly one row comes back; zero or several rows leave it as the
     * empty string.
     */
    public void selectEmail() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        Cursor cursor = dbHelper.selectEmail();
        int cursorCounter = cursor.getCount();

        getEmail = "";
        if (cursorCounter == 1) {
            if (cursor.moveToFirst()) {
                do {
                    getEmail = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Same rule as selectEmail: only a single row sets the password, otherwise it stays empty.
     */
    public void selectPassword() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        Cursor c = dbHelper.selectPassword();
        getPassword = "";
        if (c.getCount() == 1) {
            if (c.moveToFirst()) {
                do {
                    getPassword = c.getString(0);
                } while (c.moveToNext());
            }
        }
        c.close();
        dbHelper.close();
    }

    /**
     * Run only from the logout confirmation, before StartupActivity is opened.
     */
    public void updateUserAccountDetails() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        dbHelper.updateUserAccountDetails("0", "0");
        dbHelper.close();
    }

    public void showProgressDialog(String title, String message) {
        // The returned dialog is kept in the field so the worker thread can dismiss it later.
        progressDialog = ProgressDialog.show(this, title, message, true);
    }

    private void errorAlertBox(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(ProfileActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Not cancelable, so the dialog ends only through Ok, which opens SettingsActivity.
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                startActivity(new Intent(ProfileActivity.this, SettingsActivity.class));
            }
        });
        alertDialog.show();
    }

    private void logoutAlertBox(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(ProfileActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        // Resets the stored details first, then opens StartupActivity; this activity is not
        // finished here.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                updateUserAccountDetails();
                startActivity(new Intent(ProfileActivity.this, StartupActivity.class));
            }
        });

        // The empty handler only lets the dialog close with no other effect.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {

            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Navigates to the parent activity declared for this one instead of to
            // SettingsActivity as back does.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
