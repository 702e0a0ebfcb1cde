/*
 * Signs a user in from an email and password form. A click validates both fields on the main
 * thread. Only when both pass are they copied into getEmail and getPassword, a progress dialog
 * opened and ThreadLogin started, so the fields are set before the worker reads them. The worker
 * sends the credentials to the server and hands each outcome back to the main thread through
 * runOnUiThread. A recognised reply stores the credentials and opens the next screen; other
 * replies show an alert, and a refused connection shows the connection error panel.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.ConnectException;

public class LoginActivity extends AppCompatActivity {

    // Display elements
    private ProgressDialog progressDialog;
    private EditText editTxtEmail, editTxtPassword;
    private RelativeLayout rlConnectionError;

    // Local Variables
    private String getEmail, getPassword;
    private AppSocket appSocket;
    private final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        editTxtEmail = (EditText) findViewById(R.id.emailEditTxt);
        editTxtPassword = (EditText) findViewById(R.id.passwordEditTxt);

        Button btnLogin = (Button) findViewById(R.id.loginBtn);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regexChecking();
            }
        });
    }

    // checks the details, then signs in
    private void regexChecking() {
        int counter = 0;

        // Both checks always run, so a bad email and a bad password are marked together; counter
        // reaches 2 only when both pass.
        if (editTxtEmail.getText().toString().matches(emailPattern)) {
            counter++;
        } else {
            editTxtEmail.setError("Please enter a valid email.");
        }

        // 6 to 100 characters inclusive: "12345" (5) is refused, "secret1" (7) accepted.
        if (editTxtPassword.getText().length() >= 6 && editTxtPassword.getText().length() <= 100) {
            counter++;
        } else {
            editTxtPassword.setError("Please enter a valid password, minimum 6 and maximum 100 characters long.");
        }

        if (counter == 2) {
            getEmail = editTxtEmail.getText().toString();
            getPassword = editTxtPassword.getText().toString();
            rlConnectionError.setVisibility(View.GONE);
            // Each outcome that ThreadLogin handles, successful or not, dismisses this dialog.
            progressDialog = ProgressDialog.show(this, "", "Please wait...", true);
            new Thread(new ThreadLogin()).start();
        }
    }

    class ThreadLogin implements Runnable {
        @Override
        public void run() {
            try {
                String serverResponse = appSocket.request("1|" + getEmail + "|" + getPassword);

                // "1" and "0" both accept the credentials, which are stored before the next screen
                // starts; "1" opens SearchActivity, "0" the email validation screen for an account
                // not verified yet.
                if ("1".equals(serverResponse) || "0".equals(serverResponse)) {
                    checkDetailsExist();
                    dismissProgressDialog();
                    startActivity(new Intent(LoginActivity.this, "1".equals(serverResponse) ? SearchActivity.class : EmailValidationAlertActivity.class));
                } else if ("".equals(serverResponse)) {
                    alertBox("Access denied", "Wrong account credentials.");
                } else {
                    alertBox("Error", "An error has occurred, please try again later. Our technical support team has been notified. We apologize for any inconvenience.");
                }
            } catch (ConnectException ce) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        rlConnectionError.setVisibility(View.VISIBLE);
                    }
                });
            } catch (IOException ioe) {
                // Other I/O failures only close the dialog, leaving the form as it was.
                ioe.printStackTrace();
                dismissProgressDialog();
            }
        }
    }

    // stores the credentials: updates the row when one exists, else inserts it
    public void checkDetailsExist() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        Cursor c = dbHelper.selectEmail();
        // The count is read before the cursor is closed. Exactly one row is updated; zero rows, or
        // more than one, lead to an insert. This runs on the worker thread, before the next screen
        // starts.
        int cursorCounter = c.getCount();
        c.close();
        if (cursorCounter == 1) {
            dbHelper.updateUserAccountDetails(getEmail, getPassword);
        } else {
            dbHelper.insertUserAccountDetails(getEmail, getPassword);
        }
        dbHelper.close();
    }

    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    private void alertBox(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog closes before the alert opens; the empty Ok listener only
                // closes the alert, so the user stays on the form.
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
    }
}
