/*
 * Robolectric tests that drive the sign-up, email validation and log-in screens through real
 * clicks and check both sides: the screen each opens, the account stored in the app, and what the
 * app server received or mailed. Helpers from StandInRun send raw requests, seed accounts, find
 * alerts by title, poll with waitFor and make the server fail in chosen ways. Each test takes its
 * own address from uniqueEmail, so accounts made by other tests in this class do not clash.
 */
package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standins.StandIns;

// sign up, email verification and log in against the stand-in app server
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /**
     * The device id is set before the activity is built; reusing another account's id is what
     * brings up the Warning alert in the device test.
     */
    private static CreateUserAccountActivity signUp(String email, String deviceId) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(deviceId);
        CreateUserAccountActivity activity = Robolectric.setupActivity(CreateUserAccountActivity.class);
        type(activity, R.id.fNameEditTxt, "Asha");
        type(activity, R.id.lNameEditTxt, "Rao");
        type(activity, R.id.emailNameEditTxt, email);
        type(activity, R.id.passwordEditTxt, "secret1");
        ((CheckBox) activity.findViewById(R.id.legalChkBox)).setChecked(true);
        activity.findViewById(R.id.signupBtn).performClick();
        return activity;
    }

    @Test
    public void signUpMakesTheAccountStoresItAndAsksForVerification() throws Exception {
        String email = uniqueEmail("signup");

        CreateUserAccountActivity activity = signUp(email, "device-" + email);

        // Sign-up opens the validation screen, stores the credentials, leaves the account
        // unverified ("0" to a log-in request) and sends exactly one mail.
        assertEquals(EmailValidationAlertActivity.class.getName(), nextStarted(activity));
        assertArrayEquals(new String[] {email, "secret1"}, storedAccount());
        assertEquals("0", request("1|" + email + "|secret1"));
        assertEquals(1, mailsTo(email));
    }

    @Test
    public void signUpWithATakenEmailShowsItsAlert() throws Exception {
        String email = signedInAccount("taken", "secret1");

        signUp(email, "device-other-" + email);

        AlertDialog alert = alertTitled("Error");
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Email address already exist."));
    }

    @Test
    public void aDeviceWithAnAccountIsWarnedAndContinueSignsUpWithoutTheOffer() throws Exception {
        String first = signedInAccount("device", "secret1");
        String email = uniqueEmail("second");

        CreateUserAccountActivity activity = signUp(email, "device-" + first);
        // Pressing the Warning's positive button must still complete sign-up, with a request
        // beginning "6|" and the new email reaching the server.
        alertTitled("Warning").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(EmailValidationAlertActivity.class.getName(), nextStarted(activity));
        assertTrue(StandIns.appServer.received().stream().anyMatch(r -> r.startsWith("6|" + email + "|")));
    }

    @Test
    public void signUpWithoutAReplyShowsTheErrorAndAfterADroppedConnectionASecondTrySignsUp() throws Exception {
        String email = uniqueEmail("retry");
        // With false the server gives no reply and the block waits for the Error alert; with true
        // the connection drops and it waits for the connection error panel.
        withBrokenAppServer(false, () -> {
            signUp(email, "device-" + email);
            return alertTitled("Error");
        });

        // A one-element array, because a lambda may only capture effectively final locals and the
        // activity made inside the block is needed after it.
        CreateUserAccountActivity[] activity = new CreateUserAccountActivity[1];
        withBrokenAppServer(true, () -> {
            activity[0] = signUp(email, "device-" + email);
            return waitFor(() -> connectionErrorShown(activity[0]));
        });
        // A second click on the same activity, once the server behaves again, must succeed.
        activity[0].findViewById(R.id.signupBtn).performClick();

        assertEquals(EmailValidationAlertActivity.class.getName(), nextStarted(activity[0]));
    }

    // a new account, not verified yet, stored in the app, whose email validation screen is open
    private static EmailValidationAlertActivity awaitingVerification(String email) throws Exception {
        // Creates the account with a raw request, skipping the form, and stores its credentials in
        // the app before the validation screen is built.
        request("2|" + email + "|secret1|Asha|Rao|model|15|device-" + email);
        storeAccount(email, "secret1");
        return Robolectric.setupActivity(EmailValidationAlertActivity.class);
    }

    @Test
    public void followingTheLinkShowsCongratulationsWhoseOkOpensSearch() throws Exception {
        String email = uniqueEmail("verify");
        EmailValidationAlertActivity activity = awaitingVerification(email);

        // No click follows: the open screen must notice the verification by itself and show
        // Congratulations.
        followVerificationLink(email);

        alertTitled("Congratulations!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void resendShowsWhenTheCountdownEndsAndWritesANewMail() throws Exception {
        String email = uniqueEmail("resend");
        EmailValidationAlertActivity activity = awaitingVerification(email);
        View resend = activity.findViewById(R.id.resendTxtView);
        assertEquals(View.GONE, resend.getVisibility());

        // Advancing the main looper's clock by three minutes ends the countdown that hides resend;
        // the two mails are the creation mail and the resent one.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();

        alertTitled("Success");
        assertEquals(2, mailsTo(email));
    }

    @Test
    public void verificationShowsTheServersFailuresAndItsWorkersEndWithTheScreen() throws Exception {
        EmailValidationAlertActivity activity = awaitingVerification(uniqueEmail("failing"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(3));
        withBrokenAppServer(true, () -> {
            activity.findViewById(R.id.resendTxtView).performClick();
            return waitFor(() -> connectionErrorShown(activity));
        });
        // Finishing the screen must end both worker threads, userAuthentication and resendEmail;
        // waitFor polls until both are TERMINATED.
        activity.finish();
        waitFor(() -> activity.userAuthentication.getState() == Thread.State.TERMINATED
                && activity.resendEmail.getState() == Thread.State.TERMINATED);

        // A fresh account on a server that never replies must show the Error alert without any
        // click.
        awaitingVerification(uniqueEmail("noreply"));
        withBrokenAppServer(false, () -> alertTitled("Error"));
    }

    @Test
    public void logInWithTheRightPasswordStoresTheAccountAndOpensSearch() throws Exception {
        String email = uniqueEmail("login");
        request("2|" + email + "|secret1|Asha|Rao|model|15|device-" + email);
        followVerificationLink(email);
        // The account is verified first, so the reply is "1" and LoginActivity stores the
        // credentials and opens SearchActivity.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.emailEditTxt, email);
        type(activity, R.id.passwordEditTxt, "secret1");

        activity.findViewById(R.id.loginBtn).performClick();

        assertEquals(SearchActivity.class.getName(), nextStarted(activity));
        assertArrayEquals(new String[] {email, "secret1"}, storedAccount());
    }

    @Test
    public void logInWithAWrongPasswordIsDenied() throws Exception {
        String email = signedInAccount("wrong", "secret1");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.emailEditTxt, email);
        type(activity, R.id.passwordEditTxt, "secret2");

        activity.findViewById(R.id.loginBtn).performClick();

        // A wrong password gets the empty reply, which LoginActivity shows as this alert.
        assertEquals("Wrong account credentials.", shadowOf(alertTitled("Access denied")).getMessage().toString());
    }
}
