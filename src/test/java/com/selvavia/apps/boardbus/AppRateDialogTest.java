/*
 * Checks that SearchActivity shows the rating dialog ten days after the first launch but not after
 * nine, by seeding shared preferences before the activity starts and reading Robolectric's latest
 * dialog.
 */
package com.selvavia.apps.boardbus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRateDialogTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static Dialog startSearchFirstLaunchedDaysAgo(long days) {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the tips dialog as shown so it cannot become the latest dialog and blur the
        // result.
        context.getSharedPreferences("tipsDialogSearchActivity", 0).edit().putBoolean("displayed", true).commit();
        // First launch is set days * DAY milliseconds back; 10 days is 864,000,000 ms.
        context.getSharedPreferences("boardBusAppRater", 0).edit()
                .putLong("appRateDialogDateFirstLaunch", System.currentTimeMillis() - days * DAY).commit();
        Robolectric.setupActivity(SearchActivity.class);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogShowsTenDaysAfterTheFirstLaunch() {
        Dialog dialog = startSearchFirstLaunchedDaysAgo(10);

        assertNotNull(dialog.findViewById(R.id.rateBtn));
    }

    @Test
    public void rateDialogWaitsBeforeTenDays() {
        // At nine days no dialog may open at all, so the latest dialog is null.
        assertNull(startSearchFirstLaunchedDaysAgo(9));
    }
}
