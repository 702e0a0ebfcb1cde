package com.selvavia.apps.boardbus;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    // Local Constants
    private final String fontHarabara = "fonts/harabara/harabara.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_about);

        Typeface tfHarabara = Typeface.createFromAsset(getAssets(), fontHarabara);

        TextView txtViewAppName = (TextView) findViewById(R.id.appNameTxtView);
        TextView txtViewVersion = (TextView) findViewById(R.id.versionTxtView);
        TextView txtViewCopyright = (TextView) findViewById(R.id.copyrightTxtView);

        txtViewAppName.setTypeface(tfHarabara);

        try {
            // The version comes from the package manager's record for this app's own package; if
            // that lookup throws, the stack trace is printed and the view keeps its layout text.
            txtViewVersion.setText("Version " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        txtViewCopyright.setText(Html.fromHtml("&#169; " + Calendar.getInstance().get(Calendar.YEAR) + " Examplesoft<br>All right reserved."));
    }
}
