/*
 * Collects first name, last name, email and password for a new account, validates them on the UI
 * thread and sends them to the server from one of two long-lived background threads. A submit
 * checks all four fields. When every one passes, submitDetails shows a progress dialog and clears
 * a volatile stop flag, which the matching thread polls once a second. Each thread sends one
 * pipe-separated line of form values and device details and reads one response line. On success it
 * stores the email and password through DbHelper and opens the email validation screen; otherwise
 * it shows an alert or the connection error banner and sets its flag again.
 */
package com.selvavia.apps.boardbus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.regex.Pattern;

/**
 * Both worker threads are instance fields created with the activity. Each is started at most once,
 * guarded by Thread.State.NEW, and its outer loop has no exit, so retries reuse the same thread.
 */
public class CreateUserAccountActivity extends AppCompatActivity {
    private AppSocket appSocket;
    /**
     * Holds the most recently shown dialog; each showProgressDialog call replaces it, and the
     * workers dismiss whichever one it holds when a response or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Supplies the device identifier sent as the last field of each registration request.
     */
    private TelephonyManager tm;
    /**
     * Set only by accessExistingEmail: the first device account name that matches the email
     * pattern, or empty when the last account checked did not match.
     */
    private String getEmail;

    private EditText editTxtFName, editTxtLName, editTxtEmail, editTxtPassword;
    private RelativeLayout rlConnectionError;
    private TextView txtViewChkBox;
    private CheckBox chkBoxLegal;
    private Button btnSignup;
    /**
     * Starts false, is cleared by each submit and is set again after each attempt, whether it got
     * a response or an I/O error, so one submit leads to one request. Volatile because the UI
     * thread writes it and the worker reads it.
     */
    private volatile boolean stopThreadCreateUser = false;
    /**
     * Same role for the without-offer thread; because it starts false, that thread makes its first
     * attempt right after its first one-second sleep.
     */
    private volatile boolean stopThreadCreateUserWithoutTrial = false;

    // regex
    private final String namePattern = "^[\\p{L} .,'-]+$";
    /**
     * Local part of letters, digits, underscore, hyphen or plus, optionally in dot-separated
     * pieces; after the @ comes a host label and optional dotted labels ending in a label of two
     * or more letters, so a domain ending in a one-letter label is rejected.
     */
    private final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Set by the without-offer thread when it starts and never cleared here, so once a user
     * accepts the no-offer warning, every later submit re-arms that thread instead of createUser.
     */
    private volatile boolean threadFlagWithoutTrial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user_account);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before either thread can run; the workers read the port from this instance and
        // the host from AppSocket's static method.
        appSocket = new AppSocket();

        // getting the imei of device
        tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        // Hidden at start; each attempt hides it again and an I/O failure shows it.
        rlConnectionError.setVisibility(View.GONE);

        // hyper link terms and conditions and privacy policy
        txtViewChkBox = (TextView) findViewById(R.id.chkBoxTxtView);
        // Must run after txtViewChkBox is bound, because it sets that view's text and links.
        hyperlinkWordsInText();

        editTxtFName = (EditText) findViewById(R.id.fNameEditTxt);
        editTxtLName = (EditText) findViewById(R.id.lNameEditTxt);
        editTxtEmail = (EditText) findViewById(R.id.emailNameEditTxt);
        editTxtPassword = (EditText) findViewById(R.id.passwordEditTxt);
        chkBoxLegal = (CheckBox) findViewById(R.id.legalChkBox);
        btnSignup = (Button) findViewById(R.id.signupBtn);

        // The button, the keyboard Done action and the menu submit item all route through
        // regexChecking.
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regexChecking();
            }
        });

        // checking existing email address
        accessExistingEmail();

        // Done on the password keyboard submits like the button; any other action returns false so
        // the system handles it.
        editTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    regexChecking();
                    handled = true;
                }
                return handled;
            }
        });
    }

    // back button
    public void onBackPressed() {
        // Starts WelcomeActivity instead of calling super, so this activity is not finished and
        // stays beneath it on the back stack.
        Intent user = new Intent(CreateUserAccountActivity.this, WelcomeActivity.class);
        startActivity(user);
    }

    // words to be hyperlinked
    public void hyperlinkWordsInText() {
        // The groups only split words and spaces; Linkify links the whole match, so each link
        // covers the full phrase.
        String patternTermsAndConditions = "(Terms)( )(and)( )(Conditions)";
        String patternPrivacyPolicy = "(Privacy)( )(Policy)";
        txtViewChkBox.setText("By continuing, you agree to the Terms and Conditions and Privacy Policy.");
        txtViewChkBox.setClickable(true);
        // Without this movement method the link spans added below would display but not respond to
        // taps.
        txtViewChkBox.setMovementMethod(LinkMovementMethod.getInstance());
        Pattern termsAndConditionsMatcher = Pattern.compile(patternTermsAndConditions);
        // Each match becomes a link whose URI is the scheme followed by the matched text, for
        // example boardbusterms:Terms and Conditions; tapping it sends an ACTION_VIEW intent for
        // that URI.
        Linkify.addLinks(txtViewChkBox, termsAndConditionsMatcher, "boardbusterms:");
        Pattern privacyPolicyMatcher = Pattern.compile(patternPrivacyPolicy);
        Linkify.addLinks(txtViewChkBox, privacyPolicyMatcher, "boardbusprivacy:");
    }

    // gets existing email
    private void accessExistingEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        // Stops at the first account whose name matches Android's email pattern; a non-matching
        // account before it sets getEmail to empty only until a later match overwrites it.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                getEmail = account.name;
                break;
            } else {
                getEmail = "";
            }
        }
        // A matched name prefills the email field; otherwise the field is cleared.
        if (getEmail != "") {
            editTxtEmail.setText(getEmail);
        } else {
            editTxtEmail.setText("");
        }
    }

    // checking the details
    private void regexChecking() {
        // Counts the fields that pass. Every field is checked even after a failure, so all invalid
        // fields show their errors together.
        int counter = 0;

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard whichever way the submit was triggered.
        mgr.hideSoftInputFromWindow(editTxtPassword.getWindowToken(), 0);

        // Until the legal box is checked, nothing is validated or sent; only the toast appears.
        if (chkBoxLegal.isChecked()) {
            // Length must be 2 to 100 characters, and the text may hold only letters from any
            // script, spaces, periods, commas, apostrophes and hyphens; a one-letter name fails
            // the length test and a name with a digit fails the pattern.
            if (editTxtFName.getText().length() >= 2 && editTxtFName.getText().length() <= 100 && editTxtFName.getText().toString().matches(namePattern)) {
                counter++;
            } else {
                editTxtFName.setError("Please enter a valid first name.");
            }

            if (editTxtLName.getText().length() >= 2 && editTxtLName.getText().length() <= 100 && editTxtLName.getText().toString().matches(namePattern)) {
                counter++;
            } else {
                editTxtLName.setError("Please enter a valid last name.");
            }

            if (editTxtEmail.getText().toString().matches(emailPattern)) {
                counter++;
            } else {
                editTxtEmail.setError("Please enter a valid email.");
            }

            // Only length is checked: 6 to 100 characters of any kind, so a five-character
            // password fails and a six-character one passes.
            if (editTxtPassword.getText().length() >= 6 && editTxtPassword.getText().length() <= 100) {
                counter++;
            } else {
                editTxtPassword.setError("Please enter a valid password, minimum 6 and maximum 100 characters long.");
            }

            // Example: three valid fields and a short password give counter 3, so nothing is sent
            // and only the password field shows an error.
            if (counter == 4) {
                submitDetails();
            }
        } else {
            toast("In order to use our services, you must agree to Terms of Service and Privacy Policy.");
        }
    }

    // registering details
    private void submitDetails() {
        // Shown before a worker is armed; the worker dismisses it on every outcome.
        showProgressDialog("", "Please wait...");
        // Until the no-offer route has been taken, this re-arms createUser and starts it on the
        // first submit only, since a Thread cannot be started twice. Later submits just clear the
        // flag, and the running thread picks that up within its one-second sleep.
        if (!threadFlagWithoutTrial) {
            stopThreadCreateUser = false;
            if (createUser.getState() == Thread.State.NEW) {
                createUser.start();
            }
        } else {
            // The without-offer thread is already running whenever threadFlagWithoutTrial is true,
            // so clearing its stop flag is enough.
            stopThreadCreateUserWithoutTrial = false;
        }
    }

    // checks if details are saved locally
    public void checkDetailsExist() {
        // Called from a worker thread after a success response. selectEmail is limited to one row,
        // so the count is 0 or 1: with a stored row it overwrites the row whose id is 1, otherwise
        // it inserts a new row.
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        Cursor c = dbHelper.selectEmail();
        if (c.getCount() == 1) {
            updateUserAccountDetails();
        } else {
            insertUserAccountDetails();
        }
        // The cursor is closed before the helper so the database is still open while the cursor is
        // released.
        c.close();
        dbHelper.close();
    }

    // updates the details
    public void updateUserAccountDetails() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        // Overwrites the row whose id is 1 with the email and password currently in the form.
        dbHelper.updateUserAccountDetails(editTxtEmail.getText().toString(), editTxtPassword.getText().toString());
        dbHelper.close();
    }

    // inserts the user's credentials
    public void insertUserAccountDetails() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        // Adds the form's email and password as a new row in the user account table.
        dbHelper.insertUserAccountDetails(editTxtEmail.getText().toString(), editTxtPassword.getText().toString());
        dbHelper.close();
    }

    // alert box email exist
    private void errorAlertBoxEmail(String title, String message) {
        // Ok only dismisses, leaving the form as filled so the user can change the email and
        // submit again.
        AlertDialog alertDialog = new AlertDialog.Builder(CreateUserAccountActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    //  alert box for errors
    private void errorAlertBox(String title, String message) {
        // Ok leaves the form and opens WelcomeActivity; back presses and outside taps cannot
        // dismiss the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(CreateUserAccountActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(CreateUserAccountActivity.this, WelcomeActivity.class));
            }
        });
        alertDialog.show();
    }

    // alert box to confirm
    private void confirmationAlertBox(String title, String message) {
        // Shown when the first request gets response 3.
        AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // Continue sends the same details through createUserWithoutOffer, whose start is guarded
        // like createUser's; clearing its flag makes it attempt after its one-second sleep.
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showProgressDialog("", "Please wait...");
                stopThreadCreateUserWithoutTrial = false;
                if (createUserWithoutOffer.getState() == Thread.State.NEW) {
                    createUserWithoutOffer.start();
                }
            }
        });
        // Cancel only closes the dialog; createUser stays idle until another submit re-arms it.
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    // creates account; keeps polling so a later submit can retry
    public Thread createUser = new Thread(new Runnable() {
        @Override
        public void run() {
            // Polls forever: each pass sleeps one second, then runs the inner loop while the stop
            // flag is clear. An interrupt is printed and the loop continues.
            while (true) {
                // 1 second delay
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (!stopThreadCreateUser) {
                    try {
                        try {
                            // Hides a banner left by an earlier failed attempt; this is posted to
                            // the UI thread because views may only be changed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rlConnectionError.setVisibility(View.GONE);
                                }
                            });
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        // A new socket is opened for each attempt; a lookup or connect failure
                        // goes to the IOException handler below.
                        InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                        Socket soc = new Socket(ia, appSocket.getServerPort());

                        // input and output streams
                        BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                        OutputStream os = soc.getOutputStream();
                        PrintWriter pw = new PrintWriter(os);

                        // a message sent to the server
                        String serverReq = "2|" + editTxtEmail.getText().toString() + "|" + editTxtPassword.getText().toString() + "|" + editTxtFName.getText().toString() + "|" + editTxtLName.getText().toString() + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + tm.getDeviceId() + "\n";
                        // Sends one pipe-separated line: a leading 2, then email, password, first
                        // name, last name, device model, Android release and device identifier,
                        // all read from the form when the attempt runs.
                        pw.println(serverReq);
                        pw.flush();

                        // server response
                        String serverResponse = bf.readLine();

                        // Response 1 saves the credentials, dismisses the dialog and opens the
                        // email validation screen; 2 shows the duplicate-email alert; 3 offers the
                        // no-offer route; anything else, including the null readLine returns when
                        // the server closes the stream, shows the generic error.
                        if ("1".equals(serverResponse)) {
                            // save the email address and password
                            checkDetailsExist();
                            // removes dialog from user's screen
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            Intent primaryActivity = new Intent(CreateUserAccountActivity.this, EmailValidationAlertActivity.class);
                            // Started from the worker after checkDetailsExist has returned, so the
                            // credentials are stored before the next screen opens.
                            startActivity(primaryActivity);
                        } else if ("2".equals(serverResponse)) {
                            // email address exist
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorAlertBoxEmail("Error", "Email address already exist.\nPlease insert different email.");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else if ("3".equals(serverResponse)) {
                            // device exist
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        confirmationAlertBox("Warning", "This device is already registered with another email address.\nNo offer(s) is available on this device.");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else {
                            // generic error
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorAlertBox("Error", "An error has occurred, please try again. Our technical support team has been notified. We apologize for any inconvenience.");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        // closes the connection
                        soc.close();
                        // Reached after any response, so the thread stays idle until a submit
                        // clears the flag.
                        stopThreadCreateUser = true;
                    } catch (IOException e) {
                        // Any I/O failure, whether from lookup, connect, read or close, ends the
                        // attempt. The flag is set first so no automatic retry follows; then the
                        // dialog closes and the banner appears.
                        stopThreadCreateUser = true;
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
                    }
                }
            }
        }
    });

    // creates an account without an offer; keeps polling so a later submit can retry
    public Thread createUserWithoutOffer = new Thread(new Runnable() {
        @Override
        public void run() {
            // Marks the no-offer route as taken, so submitDetails re-arms this thread from now on.
            threadFlagWithoutTrial = true;

            while (true) {
                // 1 second delay
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (!stopThreadCreateUserWithoutTrial) {
                    try {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rlConnectionError.setVisibility(View.GONE);
                                }
                            });
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                        Socket soc = new Socket(ia, appSocket.getServerPort());

                        // input and output streams
                        BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                        OutputStream os = soc.getOutputStream();
                        PrintWriter pw = new PrintWriter(os);

                        // a message sent to the server
                        String serverReq = "6|" + editTxtEmail.getText().toString() + "|" + editTxtPassword.getText().toString() + "|" + editTxtFName.getText().toString() + "|" + editTxtLName.getText().toString() + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + tm.getDeviceId() + "\n";
                        // The fields are in the same order as in the other request, but the line
                        // starts with 6. This path has no branch for response 3, so that reply
                        // falls through to the generic error.
                        pw.println(serverReq);
                        pw.flush();

                        // server response
                        String serverResponse = br.readLine();

                        if ("1".equals(serverResponse)) {
                            // save the email address and password
                            checkDetailsExist();
                            // removes dialog from user's screen
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            Intent primaryActivity = new Intent(CreateUserAccountActivity.this, EmailValidationAlertActivity.class);
                            startActivity(primaryActivity);
                        } else if ("2".equals(serverResponse)) {
                            // email address exist
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorAlertBoxEmail("Error", "Email address already exist.\nPlease insert a different email.");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else {
                            // generic error
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        errorAlertBox("Error", "An error has occurred, please try again. Our technical support team has been notified. We apologize for any inconvenience.");
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        // closes the connection
                        soc.close();
                        // The thread goes idle after any response until a submit or the Continue
                        // button clears the flag.
                        stopThreadCreateUserWithoutTrial = true;
                    } catch (IOException e) {
                        // As in createUser, an I/O failure stops retrying, closes the dialog and
                        // shows the banner.
                        stopThreadCreateUserWithoutTrial = true;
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
                    }
                }
            }
        }
    });

    // displays dialog to let the user know that things are working
    public void showProgressDialog(String title, String message) {
        // Shows an indeterminate dialog. The field is overwritten on each call, so only the latest
        // dialog can be dismissed through it.
        progressDialog = ProgressDialog.show(CreateUserAccountActivity.this, title,
                message, true);
    }

    // toast method
    private void toast(String toastMessage) {
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_user_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu's submit item runs the same validation as the button and the Done key.
        if (id == R.id.action_submit) {
            regexChecking();

            return true;
        } else if (id == android.R.id.home) {
            // The up arrow returns to this activity's declared parent, whereas the back key starts
            // WelcomeActivity.
            NavUtils.navigateUpFromSameTask(this);

            return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
