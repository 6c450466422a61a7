/*
 * Shows a "no connection" message in the initial-setting layout, with its button hidden. After
 * creation it sends the user to LegalActivity if the legal terms are not yet accepted. Once they
 * are accepted, it moves on to the main activity only while AppUtils.pending is set, and otherwise
 * stays on screen. After acceptance it finishes itself on pause, so it leaves the back stack once
 * another screen covers it.
 */
package com.garmin.android.apps.garminusblinkserver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.launcher.LegalActivity;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import shared.core.app.context.util.AppContextProvider;

public class NoConnectionActivity extends AppCompatActivity {

    /**
     * Reads "legal_checked" from the private preferences file named after the package, and treats
     * a missing key as not accepted.
     */
    private boolean isLegalChecked() {
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getBoolean("legal_checked", false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_setting_layout);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.initial_setting_layout);
        TextView title = (TextView) rl.findViewById(R.id.initial_setting_title);
        TextView content = (TextView) rl.findViewById(R.id.initial_setting_content);
        Button button = (Button) rl.findViewById(R.id.initial_setting_button);

        title.setText(getString(R.string.no_connection));
        content.setText(getString(R.string.no_connection_content_v2));
        button.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);
    }

    /**
     * While the terms are unaccepted, the pause caused by opening LegalActivity keeps this screen
     * in the stack. After acceptance, any pause closes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isLegalChecked()) {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar is hidden here rather than in onCreate. A theme without a support action
        // bar returns null, which is skipped.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // No legal acceptance goes to LegalActivity. With acceptance, the app moves to the main
        // activity only while AppUtils.pending is set, and otherwise stays here.
        final Intent i;
        if (!isLegalChecked()) {
            i = new Intent(AppContextProvider.getAppContext(), LegalActivity.class);
        } else {
            if(!AppUtils.pending.get()) {
                return;
            }
            i = new Intent(AppContextProvider.getAppContext(), GarminUsbLinkServerActivity.class);
            // Brings an existing main activity to the front instead of creating a second instance.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(i);
    }

}
