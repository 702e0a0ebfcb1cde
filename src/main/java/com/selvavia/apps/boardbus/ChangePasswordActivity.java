/*
 * Lets the logged-in user change their password on a server and then in the local database.
 * onCreate reads the user's email from the local database and wires the Done key on the confirm
 * field to submit. submit validates the three fields and signals the long-lived changePassword
 * thread. That thread polls a stop flag once a second until the activity finishes; whenever submit
 * clears the flag, it sends one request, reads one reply line, stores the new password locally on
 * success and posts the outcome to the UI thread before setting the flag again. The volatile flag
 * is the only state the two threads use to coordinate.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class ChangePasswordActivity extends AppCompatActivity {

    private String getEmail;
    private AppSocket appSocket;
    /**
     * The thread starts only from submit, so no request goes out before a valid submit. The flag
     * is set true after each attempt so the thread idles, and submit sets it back to false to ask
     * for another attempt.
     */
    private volatile boolean stopThreadChangePassword = false;
    private ProgressDialog progressDialog;
    private EditText editTxtOldPass, editTxtNewPass, editTxtConfirmPass;
    private RelativeLayout rlConnectionError;


    //Change password web service-------------------------------
    public Thread changePassword = new Thread(new Runnable() {
        @Override
        public void run() {

            // The outer loop keeps the single thread alive for the activity's lifetime, sleeping a
            // second per pass while idle, so later submits reuse it instead of starting a new
            // thread.
            while (!isFinishing()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The inner loop makes one attempt per submit; both the reply path and the
                // IOException path set the flag, which ends the loop.
                while (!stopThreadChangePassword) {
                    try {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides any earlier connection-error message before the new
                                    // attempt.
                                    rlConnectionError.setVisibility(View.GONE);
                                }
                            });

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        Thread.sleep(1000);
                        InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                        Socket soc = new Socket(ia, appSocket.getServerPort());

                        // Reading from socket client
                        BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                        // Writing to socket client
                        OutputStream os = soc.getOutputStream();
                        PrintWriter pw = new PrintWriter(os);

                        //Sending email, old password and new password to the web server
                        pw.println("10" + "|" + getEmail + "|" + editTxtOldPass.getText().toString() +
                                "|" + editTxtNewPass.getText().toString() +"\n");
                        pw.flush();

                        //Checks the email and old password in the server and gets a response from the server
                        String serverResponse = bf.readLine();

                        //On success stores the new password locally and closes this screen
                        if("1".equals(serverResponse)) {
                            // Writes the new password locally before the UI update is posted,
                            // still on this background thread.
                            updatePassword();

                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        toast("Password has been changed successfully");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            // Closes the screen; the outer loop then ends because isFinishing
                            // returns true.
                            finish();
                        } else if("0".equals(serverResponse)) {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorOldPasswordAlertBox("Error", "You have entered a wrong old password, please try again.");
                                        // Clears all three fields so the user enters everything
                                        // again.
                                        editTxtOldPass.setText("");
                                        editTxtNewPass.setText("");
                                        editTxtConfirmPass.setText("");
                                    }
                                });

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorAlertBox("Error", "An error has occurred, please try again later. Our technical support " +
                                                "team has been notified. We apologize for any inconvenience.");
                                    }
                                });

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        //Closes client socket
                        soc.close();

                        // Marks this attempt as done so the loop idles until the next submit.
                        stopThreadChangePassword = true;

                    } catch (final IOException e) {

                        // Setting the flag here means a connection failure is not retried
                        // automatically; the user must submit again.
                        stopThreadChangePassword = true;

                        try {
                            runOnUiThread(new Runnable() {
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
            }
        }
    });
    //Change password web service-------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Creating a new AppSocket object to call AppSocket classes
        appSocket = new AppSocket();

        selectEmail();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        editTxtOldPass = (EditText) findViewById(R.id.oldPasswordEditTxt);
        editTxtNewPass = (EditText) findViewById(R.id.newPasswordEditTxt);
        editTxtConfirmPass = (EditText) findViewById(R.id.confirmPasswordEditTxt);

        editTxtConfirmPass.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

    }

    //Gets the logged in user's email from the local database
    public void selectEmail()
    {
        DbHelper dbHelper = new DbHelper(ChangePasswordActivity.this);
        dbHelper.open();

        Cursor cursor = dbHelper.selectEmail();
        int cursorCounter = cursor.getCount();
        // An empty string means no stored email. It is replaced only when the query returns
        // exactly one row, and then the do-while reads that single row once.
        getEmail = "";

        //-------------Checks whether the email is stored in the database or not-------------
        if(cursorCounter == 1) {
            if (cursor.moveToFirst()) {
                do {
                    getEmail = cursor.getString(0);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        dbHelper.close();
    }

    private void submit() {

        // The length check already covers the empty case; an old password under 6 chars is
        // rejected, for example "abc12" (5).
        if(editTxtOldPass.getText().toString().equals("") || editTxtOldPass.getText().length() < 6) {
            editTxtOldPass.setError("Please insert a valid old password.");

        } else if(!editTxtNewPass.getText().toString().equals(editTxtConfirmPass.getText().toString())) {
            editTxtNewPass.setText("");
            editTxtConfirmPass.setText("");
            toast("These passwords don't match. Please try again.");

        } else if(editTxtNewPass.getText().length() < 6 || editTxtNewPass.getText().length() > 100) {

            toast("Please insert a valid password, minimum 6 and maximum 100 characters long.");

        }else {
            showProgressDialog("", "Please wait...");

            // The thread is started only while it is NEW, which is the first time. After that,
            // clearing the flag is how a later submit triggers another attempt, and the running
            // outer loop picks it up within about a second.
            stopThreadChangePassword = false;
            if(changePassword.getState() == Thread.State.NEW)
            {
                changePassword.start();
            }
        }
    }

    //Changes password in the local device
    public void updatePassword()
    {
        DbHelper dbHelper = new DbHelper(ChangePasswordActivity.this);
        dbHelper.open();
        // Takes the value from the field at call time, after the server has accepted it.
        dbHelper.updatePassword(editTxtNewPass.getText().toString());
        dbHelper.close();
    }

    //Shows a progress dialog with the given title and message
    public void showProgressDialog(String title, String message)
    {
        progressDialog = ProgressDialog.show(ChangePasswordActivity.this, title, message, true);
    }

    //Shows alert message box for unknown errors
    private void errorAlertBox(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        // The dialog is not cancelable, and Ok closes the screen.
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        //Finally show the AlertDialog
        alertDialog.show();
    }

    //Shows alert message box for a wrong old password
    private void errorOldPasswordAlertBox(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        // Ok only dismisses the dialog, leaving the user on the screen with the cleared fields to
        // try again.
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //Finally show the AlertDialog
        alertDialog.show();
    }

    private void toast(String message) {

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_submit) {
            submit();
            return true;
        } else if (id == android.R.id.home) {
            // Up navigation closes the screen; if the thread is idle, its outer loop exits on the
            // next pass.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
