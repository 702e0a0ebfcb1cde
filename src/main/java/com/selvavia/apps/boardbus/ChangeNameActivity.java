/*
 * Lets the user edit their first and last name and sends the change to a server over a plain
 * socket. onCreate fills the two fields from the starting intent's extras. submit runs from the
 * menu's submit item or the keyboard's Done action on the last-name field; it checks for a change,
 * validates both names, then shows a progress dialog and runs updateNameTask on a background
 * thread. That task writes one pipe-separated request, reads one reply line and posts the outcome
 * back to the UI thread, which dismisses the progress dialog and shows a toast, an error dialog or
 * the connection-error layout.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class ChangeNameActivity extends AppCompatActivity {

    /**
     * Supplies the server port; the address comes from a static AppSocket method instead.
     */
    private AppSocket appSocket;
    /**
     * fName and lName hold the names from the intent so submit can tell whether anything changed;
     * getEmail identifies the account in the request.
     */
    private String fName, lName, getEmail;
    private ProgressDialog progressDialog;
    private EditText editTxtFName, editTxtLName;
    private RelativeLayout rlConnectionError;
    /**
     * Accepts one or more Unicode letters, spaces, periods, commas, apostrophes or hyphens, so
     * "O'Neil" and "Mary-Ann" match but "Ann2" does not.
     */
    private final String namePattern = "^[\\p{L} .,'-]+$";

    //Update name web service-----------------------------
    private final Runnable updateNameTask = new Runnable() {
        @Override
        public void run() {
            try
            {
                // Waits one second before connecting, so the progress dialog stays up at least
                // that long.
                Thread.sleep(1000);
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());

                // Reading from socket client
                BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                // Writing to socket client
                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);

                //Sending email and new name to the web server
                pw.println("8" + "|" + getEmail + "|" + editTxtFName.getText().toString() +
                        "|" + editTxtLName.getText().toString() +"\n");
                pw.flush();

                //Gets a response from the server
                String serverResponse = bf.readLine();

                //Checks whether the name has been updated and starts ProfileActivity
                if("1".equals(serverResponse)) {

                    try {
                        // Dialogs and toasts must be touched on the UI thread, so each outcome is
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                toast("Name has been updated successfully");
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Opens the profile screen after a successful update.
                    startActivity(new Intent(ChangeNameActivity.this, ProfileActivity.class));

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

            } catch (final IOException e) {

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
    };
    /**
     * A Thread can run only once, so submit replaces this one after it terminates.
     */
    public Thread updateName = new Thread(updateNameTask);
    //Update name web service-----------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent must carry extras with "fName", "lName" and "email"; without extras
        // getExtras returns null and the next line throws.
        Bundle b = getIntent().getExtras();
        fName = b.getString("fName");
        lName = b.getString("lName");
        getEmail = b.getString("email");

        //Creating a new AppSocket object to call AppSocket classes
        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        editTxtFName = (EditText) findViewById(R.id.fNameEditTxt);
        editTxtLName = (EditText) findViewById(R.id.lNameEditTxt);
        editTxtFName.setText(fName);
        editTxtLName.setText(lName);

        // The Done key on the last-name field submits the same way as the menu action.
        editTxtLName.setOnEditorActionListener(new EditText.OnEditorActionListener() {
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

    private void submit() {

        int count = 0;

        //Checks whether there is any change detected first name or second name
        if(editTxtFName.getText().toString().equals(fName) && editTxtLName.getText().toString().equals(lName)) {
            toast("No change has detected");
            finish();

        } else {
            //Checks the given first name meets the minimum and maximum length requirement
            if(editTxtFName.getText().length() >= 2 && editTxtFName.getText().length() <= 100 &&
                    editTxtFName.getText().toString().matches(namePattern)) {
                count++;
            } else {
                editTxtFName.setError("Please insert a valid first name.");
            }

            //Checks the given last name meets the minimum and maximum length requirement
            if(editTxtLName.getText().length() >= 2 && editTxtLName.getText().length() <= 100 &&
                    editTxtLName.getText().toString().matches(namePattern)) {
                count++;
            } else {
                editTxtLName.setError("Please insert a valid last name.");
            }

            //Checks both first name and last name meets requirements
            if(count == 2) {
                    showProgressDialog("", "Please wait...");
                    // A finished thread is replaced with a fresh one over the same task; while one
                    // is still running neither branch applies, so a second submit starts no new
                    // request.
                    if (updateName.getState() == Thread.State.TERMINATED) {
                        updateName = new Thread(updateNameTask);
                    }
                    if (updateName.getState() == Thread.State.NEW) {
                        updateName.start();
                    }
            }
        }
    }

    //Shows a progress dialog with the given title and message
    public void showProgressDialog(String title, String message)
    {
        progressDialog = ProgressDialog.show(ChangeNameActivity.this, title, message, true);
    }

    //Shows alert message box for unknown errors
    private void errorAlertBox(String title, String message)
    {
        // The dialog is not cancelable, so only the Ok button closes it, and Ok opens the profile
        // screen.
        AlertDialog alertDialog = new AlertDialog.Builder(ChangeNameActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(ChangeNameActivity.this, ProfileActivity.class));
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
        getMenuInflater().inflate(R.menu.menu_name, menu);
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
            // Up navigation just closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
