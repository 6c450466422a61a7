/*
 * Shows a swipeable tutorial of three or four full-screen images with a per-page description and
 * back, previous, next and finish buttons. onCreate reads the "from-where" and "support-gps"
 * extras first: fromSettings picks the background, the finish label and the exit path, and
 * supportsGps sets the page count of TutorialPagerAdapter. Page changes reach pageChanged, which
 * updates buttons and texts, and button taps reach onViewClicked. Blocking on the
 * SafetyModeController singleton is set in onResume and cleared in onPause. Outside the settings
 * flow, leaving stores that the first-time tutorial is done.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnPageChange;

import com.garmin.android.apps.garminusblinkserver.SafetyModeController;
import com.garmin.android.apps.autoplusshow.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class TutorialActivity extends AppCompatActivity {

    @BindView(R.id.btn_back)
    ImageButton mBtnBack;
    @BindView(R.id.tutorial_description)
    TextView mDescriptionView;
    @BindView(R.id.tutorial_steps)
    TextView mTutorialStepsView;
    @BindView(R.id.tutorial_pager)
    ViewPager mTutorialPager;
    @BindView(R.id.btn_next)
    ImageButton mBtnNext;
    @BindView(R.id.btn_previous)
    ImageButton mBtnPrevious;
    @BindView(R.id.btn_finish)
    Button mBtnFinish;
    @BindView(R.id.tutorial_layout)
    RelativeLayout mTutorialLayout;

    /**
     * True only when the "from-where" extra equals "settings"; otherwise the back key is ignored
     * and leaving marks the first-time tutorial done.
     */
    private boolean fromSettings = false;
    /**
     * Weak reference to the controller singleton; notifyForegroundState skips the call once it has
     * been cleared.
     */
    private WeakReference<SafetyModeController> safetyModeRef =
        new WeakReference<>(SafetyModeController.getInstance());

    /**
     * When false, the last page icon is dropped, so the pager has three pages and index 3, the
     * only page with step text, is never reached.
     */
    private boolean supportsGps = false;

    /**
     * Update the visibility status of the buttons according to the tutorial page index.
     * @param index The index of current page.
     */
    private void updateButtonVisibility(int index) {
        // Finish appears only on the last page. With GPS support getCount() is 4, so that is index 3;
        // without it, index 2.
        mBtnFinish.setVisibility((index == mTutorialPager.getAdapter().getCount() - 1) ? View.VISIBLE : View.INVISIBLE);

        // With four pages: index 0 shows only next, indices 1 and 2 show both arrows, and index 3
        // shows only previous.
        if (index == 0) {
            mBtnNext.setVisibility(View.VISIBLE);
            mBtnPrevious.setVisibility(View.INVISIBLE);
        } else if (index == mTutorialPager.getAdapter().getCount() - 1) {
            mBtnNext.setVisibility(View.INVISIBLE);
            mBtnPrevious.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.VISIBLE);
            mBtnPrevious.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores that the first launch is done, so the tutorial is not started as first-time
     * screen again.
     */
    private void setFirstTimeDone() {
        // apply() writes in the background, so finish() right after it does not wait for the disk.
        SharedPreferences settings = getSharedPreferences("CAR_MODE_PREF", Context.MODE_PRIVATE);
        // Writes false under "first-time" in the private "CAR_MODE_PREF" file.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first-time", false);
        editor.apply();
    }

    /**
     * Passes the foreground state straight to setBlocking: true from onResume, false from onPause.
     */
    private void notifyForegroundState(boolean inForeground) {
        if (safetyModeRef.get() != null) {
            safetyModeRef.get().setBlocking(inForeground);
        }
    }

    /**
     * In the first-time flow the back key does nothing, so Finish is the only way out. From
     * settings it closes normally.
     */
    @Override
    public void onBackPressed() {
        if (fromSettings) {
            super.onBackPressed();

            // Called after super.onBackPressed() so that it applies to the transition of the
            // finishing activity.
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_tutorial_layout);
        ButterKnife.bind(this);

        String jumpfrom = getIntent().getStringExtra("from-where");
        // The null check comes first, so a missing extra counts as not coming from settings.
        fromSettings = jumpfrom != null && jumpfrom.equals("settings");

        // Must be read before the adapter is created, because the adapter's getCount() reads supportsGps
        // to size the pager.
        this.supportsGps = getIntent().getBooleanExtra("support-gps",
                false);

        if (fromSettings) {
            mTutorialLayout.setBackground(ContextCompat.getDrawable(this,
                    R.mipmap.bg_usblink_settings));

            mBtnFinish.setText(getResources().getString(R.string.function_tutorial_finish));
        } else {
            mTutorialLayout.setBackground(ContextCompat.getDrawable(this,
                    R.mipmap.bg_usblink_navi));
            // Hidden because back does nothing in the first-time flow.
            mBtnBack.setVisibility(View.INVISIBLE);
            mBtnFinish.setText(getResources().getString(R.string.function_tutorial_start));
        }

        // The adapter uses this context to create the page ImageViews.
        TutorialPagerAdapter tutorialAdapter = new TutorialPagerAdapter(getApplicationContext());
        mTutorialPager.setAdapter(tutorialAdapter);
        mTutorialPager.setCurrentItem(0);

        // Initialization
        mDescriptionView.setText(getResources().getString(R.string.no_connection_content));
        // Sets the buttons for page 0 directly: with three or four pages, only next is visible.
        updateButtonVisibility(mTutorialPager.getCurrentItem());
        TabLayout tabDots = findViewById(R.id.tabDots);
        // The dots follow the pager's pages, and the true argument lets the tabs refresh when the
        // adapter's data changes.
        tabDots.setupWithViewPager(mTutorialPager, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        notifyForegroundState(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        notifyForegroundState(true);
    }

    /**
     * Back and finish share one path. From settings they go through onBackPressed; otherwise they
     * store the first-time flag and finish directly, because onBackPressed would do nothing in
     * that mode.
     */
    @OnClick({R.id.btn_back, R.id.btn_next, R.id.btn_previous, R.id.btn_finish})
    public void onViewClicked(View view) {
        int index = mTutorialPager.getCurrentItem();
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.btn_finish:
                if (fromSettings) {
                    onBackPressed();
                } else {
                    setFirstTimeDone();
                    this.finish();
                }
                break;

            case R.id.btn_next:
                // Next is hidden on the last page, so in normal use index + 1 stays below
                // getCount().
                mTutorialPager.setCurrentItem(index + 1);
                break;

            case R.id.btn_previous:
                // Previous is hidden on page 0, so in normal use index - 1 is never negative.
                mTutorialPager.setCurrentItem(index - 1);
                break;

            default:
                break;
        }
    }

    /**
     * A simple pager adapter which shows the tutorial images in order.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        Context context;
        /**
         * Four entries, the last reusing the third image. getCount exposes the last one only when
         * supportsGps is true, so position never goes past the array.
         */
        int[] pageIcons = new int[]{R.mipmap.image_tutorial_page1, R.mipmap.image_tutorial_page2,
                R.mipmap.image_tutorial_page3, R.mipmap.image_tutorial_page3};

        TutorialPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 4 with GPS support and 3 without.
            return supportsGps? pageIcons.length : pageIcons.length - 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem() is the view itself.
            return view == object;
        }

        /**
         * Instantiates a new image and add it into collection, the image resource ID is defined
         * in pageIcons array.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh ImageView is made for each instantiation and removed again in destroyItem.
            ImageView view = new ImageView(context);
            view.setImageResource(pageIcons[position]);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(view);
            return view;
        }

        /**
         * Removes image from parent view group collection.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Callback method used to update tutorial description text and show/hide pager buttons
     * according to the page index.
     */
    @OnPageChange(R.id.tutorial_pager)
    public void pageChanged(int index) {
        updateButtonVisibility(index);

        // Hidden on every page change and shown again only for index 3.
        mTutorialStepsView.setVisibility(View.GONE);
        // Default text, so an index outside 0 to 3 keeps the first page's description.
        String description = getResources().getString(R.string.no_connection_content);
        switch (index) {
            case 0:
                description = getResources().getString(R.string.no_connection_content);
                break;

            case 1:
                description = getResources().getString(R.string.function_tutorial_second_page);
                break;

            case 2:
                description = getResources().getString(R.string.function_tutorial_third_page);
                break;

            case 3:
                description = getResources().getString(R.string.function_tutorial_fourth_page);
                // The app name is filled into the format argument of the fourth-page steps text.
                String instructions = getString(R.string.function_tutorial_fourth_page_content, getString(R.string.app_name));
                mTutorialStepsView.setText(instructions);
                mTutorialStepsView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        mDescriptionView.setText(description);
    }
}
