/*
 * Enters picture-in-picture mode on Android O and later and then finishes straight away from
 * onCreate over an empty layout; below O it only finishes. Transition animations are set to none
 * after entering and again in onPause.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;

public class PopPIPModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode();
            //disable pip-activity's enter-animation and exit-animation
            overridePendingTransition(0, 0);
            GarminUsbLinkServerApp.logInfo("PopPIPModeActivity", "enter PIP mode!");
        }
        // finish runs on every SDK level, so the activity ends whether or not picture-in-picture
        // was entered.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The zero animations are applied again as the activity pauses, removing the exit
        // transition as well.
        overridePendingTransition(0, 0);
    }

}
