/*
 * Robolectric tests of the client-side checks on the sign-up and log-in forms: each test fills the
 * fields, clicks the submit button and passes the activity to assertRefused.
 */
package com.selvavia.apps.boardbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// a form with an invalid email and a short password marks both fields and contacts nothing
@RunWith(RobolectricTestRunner.class)
public class FormValidationTest {

    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /**
     * Both fields must carry an error at once, which holds only if the email and password checks
     * run independently instead of stopping at the first failure.
     */
    private static void assertRefused(Activity activity, int emailId, int passwordId) {
        assertNotNull(((EditText) activity.findViewById(emailId)).getError());
        assertNotNull(((EditText) activity.findViewById(passwordId)).getError());
        // the progress dialog opens only when a request is sent
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void createAccountRefusesInvalidEmailAndShortPassword() {
        CreateUserAccountActivity activity = Robolectric.setupActivity(CreateUserAccountActivity.class);
        type(activity, R.id.fNameEditTxt, "Asha");
        type(activity, R.id.lNameEditTxt, "Rao");
        // No "@" makes the email fail the pattern, and "12345" has five characters, fewer than
        // six.
        type(activity, R.id.emailNameEditTxt, "asha.example.com");
        type(activity, R.id.passwordEditTxt, "12345");
        ((CheckBox) activity.findViewById(R.id.legalChkBox)).setChecked(true);

        activity.findViewById(R.id.signupBtn).performClick();

        assertRefused(activity, R.id.emailNameEditTxt, R.id.passwordEditTxt);
        // NEW means the createUser thread was never started, so no request left the screen.
        assertEquals(Thread.State.NEW, activity.createUser.getState());
    }

    @Test
    public void logInRefusesInvalidEmailAndShortPassword() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // "asha@" has nothing after the "@", so it cannot match LoginActivity's pattern.
        type(activity, R.id.emailEditTxt, "asha@");
        type(activity, R.id.passwordEditTxt, "12345");

        activity.findViewById(R.id.loginBtn).performClick();

        assertRefused(activity, R.id.emailEditTxt, R.id.passwordEditTxt);
    }
}
