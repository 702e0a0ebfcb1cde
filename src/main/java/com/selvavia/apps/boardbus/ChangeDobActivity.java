/*
 * Lets the user change the date of birth on their profile. A date picker fills the text field with
 * a YYYY-MM-DD value, and the submit menu item sends it with the email from the intent to the main
 * server on a worker thread. Success returns to the profile with a toast; a server error shows a
 * dialog that also returns to the profile, and a network failure reveals the connection error
 * layout.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

public class ChangeDobActivity extends AppCompatActivity {

    // Display elements
    private ProgressDialog progressDialog;
    private EditText editTxtDob;
    private RelativeLayout rlConnectionError;

    // Date picker dialog
    static final int DATE_PICKER_ID = 1111;

    // Local Variables
    private String getEmail, dob;
    private int year, month, day;
    private AppSocket appSocket;
    /**
     * DatePicker months count from zero, so one is added, and month and day get a leading zero:
     * picking year 2001, month 2, day 5 gives "2001-03-05".
     */
    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                              int selectedDay) {
            year = selectedYear;
            month = selectedMonth + 1;
            day = selectedDay;

            String m, d;

            if (month < 10) {
                m = "0" + month;
            } else {
                m = String.valueOf(month);
            }

            if (day < 10) {
                d = "0" + day;
            } else {
                d = String.valueOf(day);
            }

            editTxtDob.setText(new StringBuilder().append(year)
                    .append("-").append(m).append("-").append(d));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_dob);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // The dob extra holds either a date or the placeholder "Date of birth", which is shown as
        // a hint so the field stays empty.
        dob = b.getString("dob");
        getEmail = b.getString("email");

        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        editTxtDob = (EditText) findViewById(R.id.dobEditTxt);

        if (!dob.equals("Date of birth")) {
            editTxtDob.setText(dob);
        } else {
            editTxtDob.setHint(dob);
        }

        // Date picker
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        editTxtDob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is TYPE_NULL only while the event is handled, so touching the
                // field does not bring up the soft keyboard yet the click still fires and opens
                // the picker; returning true consumes the touch.
                int inType = editTxtDob.getInputType();
                editTxtDob.setInputType(InputType.TYPE_NULL);
                editTxtDob.onTouchEvent(event);
                editTxtDob.setInputType(inType);
                return true;
            }
        });

        editTxtDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_PICKER_ID);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null, meaning no dialog.
        Dialog dialog = null;

        switch (id) {
            case DATE_PICKER_ID:
                dialog = new DatePickerDialog(this, pickerListener, year, month, day);
                break;
            default:
                break;
        }

        return dialog;
    }

    private final Runnable updateDobTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Waits one second before connecting; an interrupt during this sleep only prints
                // its trace.
                Thread.sleep(1000);
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());
                BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));

                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);
                // Request code 9 with the email and the field's text, separated by pipes.
                pw.println("9|" + getEmail + "|" + editTxtDob.getText().toString() + "\n");
                pw.flush();

                String serverResponse = bf.readLine();

                // Only the reply "1" counts as success; any other line, or null when the server
                // closes without one, shows the generic error.
                if ("1".equals(serverResponse)) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                toast("Date of birth has been updated successfully");
                            }
                        });
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }

                    startActivity(new Intent(ChangeDobActivity.this, ProfileActivity.class));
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
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    };
    /**
     * Threads cannot be restarted, so submit replaces this one after it has terminated and starts
     * only a NEW one, ignoring taps while an update runs.
     */
    public Thread updateDob = new Thread(updateDobTask);

    private void submit() {
        // Unchanged text means nothing to send, so a toast shows and the activity closes. With no
        // stored date, dob is the placeholder, so an empty field differs from it and falls to the
        // length check.
        if (!editTxtDob.getText().toString().equals(dob)) {
            // Ten characters is the length of a full YYYY-MM-DD date such as "2001-03-05"; shorter
            // text gets an error on the field.
            if (editTxtDob.getText().length() >= 10) {
                showProgressDialog("", "Please wait...");

                if (updateDob.getState() == Thread.State.TERMINATED) {
                    updateDob = new Thread(updateDobTask);
                }
                if (updateDob.getState() == Thread.State.NEW) {
                    updateDob.start();
                }
            } else {
                editTxtDob.setError("Please insert a valid date of birth.");
            }
        } else {
            toast("No change has detected");
            ChangeDobActivity.this.finish();
        }
    }

    public void showProgressDialog(String title, String message) {
        progressDialog = ProgressDialog.show(this, title, message, true);
    }

    private void errorAlertBox(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ok goes to the profile screen, the dialog's only exit since it cannot be
                // cancelled.
                startActivity(new Intent(ChangeDobActivity.this, ProfileActivity.class));
            }
        });

        alertDialog.show();
    }

    private void toast(String toastMessage) {
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_dob, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_submit) {
            submit();
        } else if(id == android.R.id.home) {
            this.finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // true marks the submit and home items as handled here.
        return true;
    }
}
