/*
 * Settings screen whose three text rows each start their own activity, profile, change password
 * and about, through openOnClick, which gives every row the same clickable, focusable and ripple
 * setup.
 */
package com.selvavia.apps.boardbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        openOnClick(R.id.profileTxtView, ProfileActivity.class);
        openOnClick(R.id.changePasswordTxtView, ChangePasswordActivity.class);
        openOnClick(R.id.aboutTxtView, AboutActivity.class);
    }

    // makes the row open the given screen
    private void openOnClick(int rowId, final Class<?> activity) {
        TextView txtViewRow = (TextView) findViewById(rowId);
        txtViewRow.setClickable(true);
        // Focusable makes the row reachable without touch, and the ripple background gives visible
        // feedback on a press.
        txtViewRow.setFocusable(true);
        txtViewRow.setBackgroundResource(R.drawable.ripple_bg);
        // The listener keeps the final activity class and starts it on every click of the row.
        txtViewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, activity));
            }
        });
    }
}
