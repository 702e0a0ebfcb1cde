/*
 * Robolectric tests for screens that only lead elsewhere: each click is followed by reading which
 * activity it started, and the about screen is checked for its version text.
 */
package com.selvavia.apps.boardbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// the screens that only lead to other screens
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static String clickAndGetStarted(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Robolectric records every started intent and this call takes one off that record, so
        // each call after a click sees that click's screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The intents are built with a class, so getComponent is set; a click that started nothing
        // would leave started null and fail here.
        return started.getComponent().getClassName();
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);

        // The expected text is the manifest's version name, as the test's name states.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionTxtView)).getText().toString());
    }

    @Test
    public void welcomeOpensSignUpAndLogIn() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);

        assertEquals(CreateUserAccountActivity.class.getName(), clickAndGetStarted(welcome, R.id.signupBtn));
        assertEquals(LoginActivity.class.getName(), clickAndGetStarted(welcome, R.id.loginBtn));
    }

    @Test
    public void settingsRowsOpenProfileChangePasswordAndAbout() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals(ProfileActivity.class.getName(), clickAndGetStarted(settings, R.id.profileTxtView));
        assertEquals(ChangePasswordActivity.class.getName(), clickAndGetStarted(settings, R.id.changePasswordTxtView));
        assertEquals(AboutActivity.class.getName(), clickAndGetStarted(settings, R.id.aboutTxtView));
    }

    @Test
    public void searchMenuOpensSettings() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);

        // clickMenuItem delivers the selection as if the user had picked Settings from the options
        // menu.
        shadowOf(search).clickMenuItem(R.id.action_settings);

        assertEquals(SettingsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
