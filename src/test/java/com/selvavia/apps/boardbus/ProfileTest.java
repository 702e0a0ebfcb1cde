package com.selvavia.apps.boardbus;

import static com.selvavia.apps.boardbus.StandInRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// the profile and its changes against the stand-in app server
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    private static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        // Extras come as key, value pairs: index 0 is a key and 1 its value, 2 the next key and so
        // on, so an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume, so its onCreate work has
        // run by the time it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Fills a form field by id; the view must be an EditText or the cast throws
     * ClassCastException.
     */
    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    @Test
    public void profileShowsTheServersNameAndDateOfBirth() throws Exception {
        String email = signedInAccount("profile", "secret1");
        // The line carries the account's email and the date the profile is then expected to show,
        // so the shown date of birth has to come from the server rather than the device.
        request("9|" + email + "|1990-05-17");

        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);

        TextView name = (TextView) profile.findViewById(R.id.nameTxtView);
        // The profile fills in after a background exchange, so the test polls until the name view
        // is no longer empty; "Asha Rao" is the name signedInAccount gave the account.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Asha Rao", name.getText().toString());
        assertEquals("1990-05-17", ((TextView) profile.findViewById(R.id.dobTxtView)).getText().toString());
    }

    @Test
    public void profileWithoutAReplyShowsTheErrorAndAfterADroppedConnectionTheConnectionError() throws Exception {
        signedInAccount("profileerror", "secret1");
        // With false the broken server closes each connection after reading the request, which
        // must raise an "Error" alert; with true it resets the connection, which must show the
        // connection error layout instead.
        withBrokenAppServer(false, () -> {
            Robolectric.setupActivity(ProfileActivity.class);
            return alertTitled("Error");
        });
        withBrokenAppServer(true, () -> {
            ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
            return waitFor(() -> connectionErrorShown(profile));
        });
    }

    @Test
    public void changedNameAndDateOfBirthAreSavedAndProfileReopens() throws Exception {
        String email = signedInAccount("change", "secret1");
        // The extras are the form's current values; typing Meera over the first name Asha is what
        // makes the submit count as a change and save.
        ChangeNameActivity changeName = open(ChangeNameActivity.class, "fName", "Asha", "lName", "Rao", "email", email);
        type(changeName, R.id.fNameEditTxt, "Meera");
        shadowOf(changeName).clickMenuItem(R.id.action_submit);
        assertEquals(ProfileActivity.class.getName(), nextStarted(changeName));

        // "Date of birth" is given as the current value, so any typed date differs from it and is
        // saved.
        ChangeDobActivity changeDob = open(ChangeDobActivity.class, "dob", "Date of birth", "email", email);
        type(changeDob, R.id.dobEditTxt, "1991-02-03");
        shadowOf(changeDob).clickMenuItem(R.id.action_submit);
        assertEquals(ProfileActivity.class.getName(), nextStarted(changeDob));

        // The reply lists first name, last name and date of birth, so both saves reached the
        // server and the last name stayed Rao.
        assertEquals("Meera|Rao|1991-02-03", request("7|" + email + "|secret1"));
    }

    @Test
    public void unchangedNameAndDateOfBirthLeaveWithoutSaving() {
        // No account is made for this address, because an unchanged form is expected to finish at
        // once.
        ChangeNameActivity changeName = open(ChangeNameActivity.class, "fName", "Asha", "lName", "Rao", "email", "x@boardbus.example");
        shadowOf(changeName).clickMenuItem(R.id.action_submit);
        assertEquals("No change has detected", ShadowToast.getTextOfLatestToast());
        assertTrue(changeName.isFinishing());

        ChangeDobActivity changeDob = open(ChangeDobActivity.class, "dob", "1990-05-17", "email", "x@boardbus.example");
        shadowOf(changeDob).clickMenuItem(R.id.action_submit);
        // Only the finishing is checked for the date form, not its toast.
        assertTrue(changeDob.isFinishing());
    }

    /**
     * Types the given old password and the same secret2 into both new fields, then submits; it
     * returns at once, so callers wait for the outcome themselves.
     */
    private static ChangePasswordActivity changePassword(String oldPassword) {
        ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);
        type(activity, R.id.oldPasswordEditTxt, oldPassword);
        type(activity, R.id.newPasswordEditTxt, "secret2");
        type(activity, R.id.confirmPasswordEditTxt, "secret2");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        return activity;
    }

    @Test
    public void changePasswordWithTheRightOldPasswordStoresTheNewOne() throws Exception {
        String email = signedInAccount("password", "secret1");

        ChangePasswordActivity activity = changePassword("secret1");

        // A right old password ends with the screen finishing; the stored row then holds secret2,
        // and the server answers "1" to a line carrying it.
        waitFor(activity::isFinishing);
        assertArrayEquals(new String[] {email, "secret2"}, storedAccount());
        assertEquals("1", request("1|" + email + "|secret2"));
    }

    @Test
    public void changePasswordWithAWrongOldPasswordIsRefused() throws Exception {
        String email = signedInAccount("oldpassword", "secret1");

        changePassword("secret9");

        // A wrong old password brings an "Error" alert with this exact message, and the stored row
        // keeps secret1.
        AlertDialog alert = alertTitled("Error");
        assertEquals("You have entered a wrong old password, please try again.", shadowOf(alert).getMessage().toString());
        assertArrayEquals(new String[] {email, "secret1"}, storedAccount());
    }

    @Test
    public void afterAFailedExchangeTheChangesShowTheErrorAndASecondSubmitSaves() throws Exception {
        String email = signedInAccount("retry", "secret1");
        ChangeNameActivity changeName = open(ChangeNameActivity.class, "fName", "Asha", "lName", "Rao", "email", email);
        type(changeName, R.id.fNameEditTxt, "Meera");
        ChangeDobActivity changeDob = open(ChangeDobActivity.class, "dob", "Date of birth", "email", email);
        type(changeDob, R.id.dobEditTxt, "1991-02-03");
        // While connections are closed unanswered, a date-of-birth submit raises the "Error"
        // alert.
        withBrokenAppServer(false, () -> {
            shadowOf(changeDob).clickMenuItem(R.id.action_submit);
            return alertTitled("Error");
        });
        // A one-element array lets the lambda hand the activity out, since a lambda may only read
        // effectively final locals.
        ChangePasswordActivity[] changePassword = new ChangePasswordActivity[1];
        withBrokenAppServer(true, () -> {
            shadowOf(changeName).clickMenuItem(R.id.action_submit);
            shadowOf(changeDob).clickMenuItem(R.id.action_submit);
            changePassword[0] = changePassword("secret1");
            // With each connection reset, all three screens must show the connection error layout
            // before the server comes back.
            return waitFor(() -> connectionErrorShown(changeName) && connectionErrorShown(changeDob) && connectionErrorShown(changePassword[0]));
        });

        // Once the app server serves again, the same screens with their typed values are submitted
        // a second time and now save.
        shadowOf(changeName).clickMenuItem(R.id.action_submit);
        assertEquals(ProfileActivity.class.getName(), nextStarted(changeName));
        shadowOf(changeDob).clickMenuItem(R.id.action_submit);
        assertEquals(ProfileActivity.class.getName(), nextStarted(changeDob));
        assertEquals("Meera|Rao|1991-02-03", request("7|" + email + "|secret1"));
        shadowOf(changePassword[0]).clickMenuItem(R.id.action_submit);
        // changePassword is the activity's thread for the exchange; waiting until it has
        // terminated makes sure the stored row is read only after the exchange is over.
        waitFor(() -> changePassword[0].changePassword.getState() == Thread.State.TERMINATED);
        assertArrayEquals(new String[] {email, "secret2"}, storedAccount());
    }

    @Test
    public void logOutEmptiesTheStoredAccountAndOpensStartup() throws Exception {
        signedInAccount("logout", "secret1");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);

        profile.findViewById(R.id.logoutBtn).performClick();
        // Log out asks first in a "Warning" alert, and its positive button confirms.
        alertTitled("Warning").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(StartupActivity.class.getName(), nextStarted(profile));
        // After logging out the row is still there, but both email and password read "0".
        assertArrayEquals(new String[] {"0", "0"}, storedAccount());
    }
}
