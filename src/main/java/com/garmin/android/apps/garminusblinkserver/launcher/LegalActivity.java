/*
 * Shows a legal page through a LegalFragment chosen by the "PAGE" extra, under a fixed title.
 * applyBackLayout switches the header to a sub-page look: back button shown, title start-aligned,
 * content framed and padded. onBackPressed pops a platform fragment back stack entry if one
 * exists, otherwise finishes all of the app's tasks. In both cases it then restores the centred
 * header with the back button hidden.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.SafetyModeController;

import java.lang.ref.WeakReference;
import java.util.List;

public class LegalActivity extends AppCompatActivity
{

    private static final String TAG = LegalActivity.class.getSimpleName();

    @BindView(R.id.legal_function_name)
    TextView mFunctionTextView;
    @BindView(R.id.btn_back)
    ImageButton mBackButton;
    @BindView(R.id.legal_content)
    RelativeLayout mLegalContent;

    private WeakReference<SafetyModeController> safetyModeRef = new WeakReference<>(SafetyModeController.getInstance());

    @OnClick({R.id.btn_back})
    public void click(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // This is the platform fragment manager, the same one onCreate adds the LegalFragment to,
        // so back stack entries pushed there are popped here.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        } else {
            // With nothing left to pop, finishAndRemoveTask runs on every task from getAppTasks,
            // which closes the app's tasks and removes them from recents.
            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> task_list = manager.getAppTasks();
            for (ActivityManager.AppTask t : task_list) {
                t.finishAndRemoveTask();
            }
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
        }

        // These resets run after a pop as well, so a sub-page that still needs the back layout
        // must call applyBackLayout again.
        mBackButton.setVisibility(View.GONE);
        mFunctionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mLegalContent.setBackground(null);
        mLegalContent.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without a PAGE extra, -1 is passed unchanged to LegalFragment.newInstance.
        int fragmentIndex = intent.getIntExtra("PAGE", -1);
        setContentView(R.layout.legal_main_layout);
        // Binding has to follow setContentView, otherwise the bound views would not exist yet.
        ButterKnife.bind(this);
        this.getFragmentManager().beginTransaction()
                .replace(R.id.legal_content, LegalFragment.newInstance(fragmentIndex))
                .commit();

        mFunctionTextView.setText(this.getResources().getString(R.string.legal_page_title));
    }

    /**
     * onBackPressed reverses each of these four changes.
     */
    public void applyBackLayout()
    {
        mBackButton.setVisibility(View.VISIBLE);
        mFunctionTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mLegalContent.setBackground(getDrawable(R.drawable.bg_common_fram));
        mLegalContent.setPadding(10, 10, 10, 10);
    }

}
