/*
 * Shows a SettingsFragment chosen by the "PAGE" extra and sets the title from the same index.
 * While resumed, it tells the safety mode controller to block only when PAGE is 2. onPause clears
 * blocking by passing -1. Back pops the platform fragment back stack first, and finishes with a
 * slide animation only when nothing is left to pop.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;

import java.lang.ref.WeakReference;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @BindView(R.id.settings_function_name)
    TextView mFunctionTextView;

    /**
     * Because this is a weak reference, get can return null, so notifyPageState checks it before
     * use.
     */
    private WeakReference<SafetyModeController> safetyModeRef = new WeakReference<>(SafetyModeController.getInstance());


    private void updateTitle(int index) {
        GarminUsbLinkServerApp.logInfo(TAG, "function: " + index);
        // The system title is the default, so -1, 0 and 1 all show it; only index 2 shows the
        // about title.
        String title = getResources().getString(R.string.function_setting_system);
        if (index == 0 ) {
            title = getResources().getString(R.string.function_setting_system);
        } else if (index == 2) {
            title = getResources().getString(R.string.function_setting_about);
        }
        mFunctionTextView.setText(title);
    }

    private void notifyPageState(int page) {
        if (safetyModeRef.get() != null) {
            // Blocking is on only for page 2; the -1 sent from onPause always turns it off.
            safetyModeRef.get().setBlocking(page == 2);
        }
    }


    @OnClick({R.id.btn_back})
    public void click(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
            // Calling overridePendingTransition after finishing replaces the default close
            // animation with the slide.
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int fragmentIndex = intent.getIntExtra("PAGE", -1);
        setContentView(R.layout.settings_main_layout);
        ButterKnife.bind(this);
        this.getFragmentManager().beginTransaction()
                .replace(R.id.settings_content, SettingsFragment.newInstance(fragmentIndex))
                .commit();

        updateTitle(fragmentIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        notifyPageState(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read again from the intent, so blocking returns each time the page resumes.
        notifyPageState(getIntent().getIntExtra("PAGE", -1));
    }

}
