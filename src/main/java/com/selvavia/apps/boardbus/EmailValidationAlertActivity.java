/*
 * Holds a new account on a waiting screen until its email address is verified. The stored email
 * and password are loaded from the local database first. A background thread then polls the server
 * with them every ten seconds until a reply verifies, rejects or fails the account, and each of
 * these outcomes opens a dialog that moves the user to another screen. A three-minute countdown
 * runs on the UI thread, and when it ends a resend link appears that wakes a second thread to ask
 * the server once to send the email again. Both threads share the volatile stop flags, the
 * credentials and the progress dialog with the UI, and they change views only through
 * runOnUiThread.
 */
package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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
import java.util.concurrent.TimeUnit;

public class EmailValidationAlertActivity extends AppCompatActivity
{
    /**
     * Supplies the server port for each request; the server address comes from a static call on
     * AppSocket.
     */
    private AppSocket appSocket;
    /**
     * Each value is read once in onCreate, before either thread starts, and stays empty unless its
     * query returns exactly one row. Both threads send these values in every request.
     */
    private String getEmail, getPassword;
    private TextView txtViewCountDown, txtViewResend;
    /**
     * Created by showProgressDialog when resend is tapped and dismissed by the resend thread on
     * every outcome, so it must exist before that thread reports back.
     */
    private ProgressDialog progressDialog;
    /**
     * Hidden at start and before each resend attempt; shown only when a resend request throws an
     * IOException.
     */
    private RelativeLayout rlConnectionError;
    private final String fontRobotoThin = "fonts/roboto/Roboto-Thin.ttf";
    /**
     * Written by the UI thread and read by resendEmail. False lets the thread send one request,
     * and the thread sets it back to true after that request, whether the request succeeds or
     * fails.
     */
    private volatile boolean stopThreadResendEmail = false;
    /**
     * While true, userAuthentication stops polling. Replies that end the wait and the remove-email
     * dialog set it; onResume and that dialog's No button clear it.
     */
    private volatile boolean stopUserAuthentication = false;
    /**
     * Milliseconds: 180000 is three minutes, counted down in one-second ticks.
     */
    private final long startTime = 180000, interval = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_validation_alert);

        // One instance serves both threads.
        appSocket = new AppSocket();

        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);

        selectEmail();
        selectPassword();

        txtViewCountDown = (TextView) findViewById(R.id.countDownTxtView);
        // Matches the full 180000 ms so the label is right before the first tick arrives.
        txtViewCountDown.setText(Html.fromHtml("<font color=\"red\">Progress</font>\n" + "00:03:00"));

        //Start countdown
        final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(startTime, interval);
        myCountDownTimer.start();

        final Typeface tfRobotoThin = Typeface.createFromAsset(getAssets(), fontRobotoThin);
        TextView txtViewBody = (TextView) findViewById(R.id.bodyTxtView);
        txtViewBody.setTypeface(tfRobotoThin);
        txtViewBody.setText(Html.fromHtml("We already sent a verification email to your email address.<br>Please go to your email and follow the verification steps."));

        txtViewResend = (TextView) findViewById(R.id.resendTxtView);
        txtViewResend.setClickable(true);
        txtViewResend.setFocusable(true);
        txtViewResend.setBackgroundResource(R.drawable.ripple_bg);
        // Stays hidden until the timer's onFinish shows it.
        txtViewResend.setVisibility(View.GONE);
        txtViewResend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showProgressDialog("", "Please wait...");
                // Restarts the same timer from three minutes, so the resend link stays hidden
                // again until the timer runs out.
                myCountDownTimer.start();
                txtViewResend.setVisibility(View.GONE);
                txtViewCountDown.setVisibility(View.VISIBLE);
                // Clearing the flag is what triggers a new request. Once started, the thread keeps
                // looping and checks this flag every second, so it is started only on the first
                // tap, while its state is still NEW; later taps only clear the flag.
                stopThreadResendEmail = false;
                if(resendEmail.getState() == Thread.State.NEW)
                {
                    resendEmail.start();
                }
            }
        });

        TextView txtViewDiffEmail = (TextView) findViewById(R.id.diffEmailTxtView);
        txtViewDiffEmail.setClickable(true);
        txtViewDiffEmail.setFocusable(true);
        txtViewDiffEmail.setBackgroundResource(R.drawable.ripple_bg);
        txtViewDiffEmail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirmationAlertBox("Warning", "Are you sure you want to remove your existing email from this device?");
            }
        });

        // Polling starts as soon as the screen is created, using the credentials loaded above.
        if(userAuthentication.getState() == Thread.State.NEW)
        {
            userAuthentication.start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-enables polling whenever the activity returns to the foreground, even after a reply
        // had set the flag to stop it.
        stopUserAuthentication = false;
    }

    @Override
    public void onBackPressed()
    {
        // Goes to the home screen instead of calling super, so the activity is not finished. The
        // polling loop, which exits only when isFinishing is true, therefore keeps running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void selectEmail()
    {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        Cursor cursor = dbHelper.selectEmail();

        // The email is taken only when exactly one row comes back; zero or several rows leave it
        // empty. With one row, the do-while runs once and reads column 0.
        int cursorCounter = cursor.getCount();
        getEmail = "";
        if(cursorCounter == 1 && cursor.moveToFirst())
        {
            do
            {
                getEmail = cursor.getString(0);

            }while (cursor.moveToNext());
        }

        cursor.close();
        dbHelper.close();
    }

    public void selectPassword()
    {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();

        Cursor c = dbHelper.selectPassword();

        int cursorCounter = c.getCount();
        // Same rule as selectEmail: empty unless exactly one row, otherwise column 0 of that row.
        getPassword = "";
        if(cursorCounter == 1 && c.moveToFirst())
        {
            do
            {
                getPassword = c.getString(0);

            }while (c.moveToNext());
        }

        c.close();
        dbHelper.close();
    }

    public void showProgressDialog(String title, String message)
    {
        // Indeterminate dialog. The reference is kept so the resend thread can dismiss it later
        // from the UI thread.
        progressDialog = ProgressDialog.show(this, title, message, true);
    }

    public class MyCountDownTimer extends CountDownTimer
    {
        public MyCountDownTimer(long startTime, long interval)
        {
            super(startTime, interval);
        }

        public void onTick(long millisUntilFinished)
        {
            // Splits the remaining time into hours, minutes and seconds. For example, 125000 ms
            // gives 0 hours, 2 − 0 = 2 minutes and 125 − 120 = 5 seconds, shown as 00:02:05.
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            txtViewCountDown.setText(Html.fromHtml("<font color=\"red\">Progress</font>\n" + hms));
        }

        public void onFinish()
        {
            // When time runs out, the countdown label is replaced by the resend link.
            txtViewCountDown.setVisibility(View.GONE);
            txtViewResend.setVisibility(View.VISIBLE);
        }
    }

    //Ask the server to resend the verification email
    public Thread resendEmail = new Thread(new Runnable()
    {
        public void run()
        {
            // The outer loop lives until the activity finishes, which lets a started thread be
            // reused by later taps.
            while(!isFinishing())
            {
                try
                {
                    // The one-second pause keeps the idle loop from spinning while the flag stays
                    // true.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                while(!stopThreadResendEmail)
                {
                    try
                    {
                        try
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    // Clears any error panel left from a previous failed attempt.
                                    rlConnectionError.setVisibility(View.GONE);
                                }
                            });
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                        }

                        // Opens a new connection for each request; nothing is kept between
                        // attempts.
                        InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                        Socket soc = new Socket(ia, appSocket.getServerPort());

                        BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));

                        OutputStream os = soc.getOutputStream();
                        PrintWriter pw = new PrintWriter(os);

                        // The request line is 3 followed by the email and password, all separated
                        // by pipes. Only the first line of the server's reply is read.
                        pw.println("3|"+getEmail+"|"+getPassword+"\n");
                        pw.flush();

                        //Response from server
                        String serverResponse = bf.readLine();

                        //If verification email sent to email address
                        if("1".equals(serverResponse))
                        {
                            try
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // A reply of exactly "1" dismisses the progress dialog and
                                        // confirms; any other reply, including null if the server
                                        // closes the connection without a line, shows the error
                                        // dialog.
                                        progressDialog.dismiss();
                                        alertBox("Success", "A new verification email will send to your email address.\n" +
                                                "Please go to your email and follow the verification steps.");
                                    }
                                });
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        //Any other response is an error
                        else
                        {
                            try
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressDialog.dismiss();
                                        alertBox("Error", "An error has occurred, please try again." +
                                                " Our technical support team has been notified." +
                                                " We apologize for any inconvenience.");
                                    }
                                });
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        soc.close();
                        // Setting the flag ends the inner loop after a single attempt, so each tap
                        // sends exactly one request whatever the reply.
                        stopThreadResendEmail = true;
                    }
                    //If there're no connectivity or the connection fails
                    catch(IOException e)
                    {
                        // A connection failure also ends the attempt, with no automatic retry: the
                        // progress dialog closes and the error panel appears, and the user can
                        // resend after the countdown ends again.
                        stopThreadResendEmail = true;
                        try
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    progressDialog.dismiss();
                                    rlConnectionError.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    });

    //Check user email address verification process
    public Thread userAuthentication = new Thread(new Runnable()
    {
        public void run()
        {
            while(!isFinishing())
            {
                try
                {
                    // Between pauses of polling, this one-second sleep keeps the outer loop from
                    // spinning while the stop flag is set.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Also checks isFinishing so polling stops as soon as the activity is finishing,
                // without waiting for a reply.
                while(!stopUserAuthentication && !isFinishing())
                {
                    try
                    {
                        //Pause for 10 sec in each steps
                        Thread.sleep(10000);

                        // Each poll first sleeps ten seconds, so the first check happens about
                        // eleven seconds after the thread starts.
                        InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                        Socket soc = new Socket(ia, appSocket.getServerPort());

                        BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));

                        OutputStream os = soc.getOutputStream();
                        PrintWriter pw = new PrintWriter(os);

                        // Same format as the resend request, but the line starts with 1.
                        pw.println("1|"+getEmail+"|"+getPassword+"\n");
                        pw.flush();

                        //Response from server
                        String serverResponse = bf.readLine();

                        //If user account is verified and accessible
                        if("1".equals(serverResponse))
                        {
                            // A verified reply stops polling before the dialog is queued, so no
                            // further request is sent.
                            stopUserAuthentication = true;
                            try
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        successAlertBox("Congratulations!", "You've successfully confirmed your email address, your Board Bus account is now ready to use.");
                                    }
                                });
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        //If user account is not verified yet
                        else if("0".equals(serverResponse))
                        {

                        }
                        //If user account password mismatch
                        else if("".equals(serverResponse))
                        {
                            // An empty reply line stops polling and sends the user back to login.
                            // A reply of "0" changes nothing, so the loop sleeps and asks again.
                            stopUserAuthentication = true;
                            try
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        loginErrorAlertBox("Access denied", "Wrong account credential. Please login again.");
                                    }
                                });
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        //Any other response is a server error
                        else
                        {
                            // Every other reply stops polling and shows the error dialog. This
                            // includes null, which readLine returns when the server closes the
                            // connection before sending a line.
                            stopUserAuthentication = true;
                            try
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        errorAlertBox("Error","An error has occurred, please try again later. Our technical support team has been notified. We apologize for any inconvenience.");
                                    }
                                });
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        soc.close();
                    }
                    catch (InterruptedException e)
                    {
                        // Exceptions are only logged and the loop continues, so a failed
                        // connection is retried on the next ten-second step.
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    });

    private void errorAlertBox(String title, String message)
    {
        // Cannot be dismissed by tapping outside. Ok sends the user to the home screen with
        // polling still stopped; onResume turns it back on if the user returns.
        AlertDialog alertDialog = new AlertDialog.Builder(EmailValidationAlertActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    private void loginErrorAlertBox(String title, String message)
    {
        // Cannot be dismissed by tapping outside; Ok opens LoginActivity so the user can sign in
        // again.
        AlertDialog alertDialog = new AlertDialog.Builder(EmailValidationAlertActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(EmailValidationAlertActivity.this, LoginActivity.class));
            }
        });
        alertDialog.show();
    }

    private void alertBox(String title, String message)
    {
        // Used only for resend results; Ok just closes the dialog and leaves polling as it was.
        AlertDialog alertDialog = new AlertDialog.Builder(EmailValidationAlertActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alertDialog.show();
    }

    private void successAlertBox(String title, String message)
    {
        // Cannot be dismissed by tapping outside; Ok opens SearchActivity once the account is
        // verified.
        AlertDialog alertDialog = new AlertDialog.Builder(EmailValidationAlertActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(EmailValidationAlertActivity.this, SearchActivity.class));
            }
        });
        alertDialog.show();
    }

    private void confirmationAlertBox(String title, String message)
    {
        // Polling pauses while the question is open, so a reply cannot open a second dialog on
        // top. Yes opens CreateUserAccountActivity with polling still paused; No turns polling
        // back on.
        stopUserAuthentication = true;
        AlertDialog dialog = new AlertDialog.Builder(EmailValidationAlertActivity.this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int buttonId)
            {
                startActivity(new Intent(EmailValidationAlertActivity.this, CreateUserAccountActivity.class));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int buttonId)
            {
                stopUserAuthentication = false;
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }
}
