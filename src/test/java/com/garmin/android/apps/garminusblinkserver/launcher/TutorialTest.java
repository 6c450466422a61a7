/*
 * Tests TutorialActivity when opened from settings, with and without GPS support, and on first
 * launch with no extras. Each click runs the looper so the debounced buttons accept the next
 * click, and each page is checked by its description and by which of the previous, next and finish
 * buttons show. From settings the tutorial has three pages, or four with GPS, and finishing leaves
 * the "first-time" flag unwritten. On first launch back is hidden and ignored, and finish stores
 * the flag in CAR_MODE_PREF.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tutorial, from settings and on first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Replaced by each open call; the helpers always act on the last one opened.
     */
    private TutorialActivity tutorial;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    private void open(Intent intent) {
        tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private static Intent fromSettings(boolean gps) {
        // "from-where" set to "settings" marks a settings launch, and "support-gps" adds the
        // fourth page.
        return new Intent(app(), TutorialActivity.class).putExtra("from-where", "settings")
                .putExtra("support-gps", gps);
    }

    /** Clicks like a user; the debounced buttons take the next click once the looper has run. */
    private void click(int id) {
        tutorial.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the description and the previous, next and finish buttons' visibility. */
    private void assertPage(int description, int previous, int next, int finish) {
        assertEquals(tutorial.getString(description),
                ((TextView) tutorial.findViewById(R.id.tutorial_description)).getText().toString());
        assertEquals(previous, tutorial.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(next, tutorial.findViewById(R.id.btn_next).getVisibility());
        assertEquals(finish, tutorial.findViewById(R.id.btn_finish).getVisibility());
    }

    @Test
    public void settingsTutorialMovesThroughThreePagesAndLeaves() {
        open(fromSettings(false));
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        // On the first page previous is hidden; next shows and finish is hidden.
        assertPage(R.string.no_connection_content, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);

        click(R.id.btn_next);
        assertPage(R.string.function_tutorial_second_page, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        click(R.id.btn_next);
        // On the last page next gives way to finish.
        assertPage(R.string.function_tutorial_third_page, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        click(R.id.btn_previous);
        assertPage(R.string.function_tutorial_second_page, View.VISIBLE, View.VISIBLE, View.INVISIBLE);

        click(R.id.btn_finish);
        assertTrue(tutorial.isFinishing());
        // Finishing a tutorial opened from settings does not write the first-run flag.
        assertFalse(tutorial.getSharedPreferences("CAR_MODE_PREF", 0).contains("first-time"));
    }

    @Test
    public void gpsTutorialEndsWithTheStepsPage() {
        open(fromSettings(true));
        assertEquals(4, ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        click(R.id.btn_next);
        click(R.id.btn_next);
        click(R.id.btn_next);

        assertPage(R.string.function_tutorial_fourth_page, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        assertEquals("the third and fourth pages' images", 2,
                ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getChildCount());
        TextView steps = tutorial.findViewById(R.id.tutorial_steps);
        // The steps text is shown only on the GPS page and includes the app name.
        assertEquals(View.VISIBLE, steps.getVisibility());
        assertTrue(steps.getText().toString().contains(tutorial.getString(R.string.app_name)));
    }

    @Test
    public void firstLaunchLeavesOnlyByFinishAndStoresTheFlag() {
        // An intent without extras is the first-launch path.
        open(new Intent(app(), TutorialActivity.class));
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.btn_back).getVisibility());
        // Back does nothing here, so finish is the only way out.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());

        click(R.id.btn_finish);
        // The flag is written as false, so a later launch does not show the tutorial again.
        assertFalse(tutorial.getSharedPreferences("CAR_MODE_PREF", 0).getBoolean("first-time", true));
        assertTrue(tutorial.isFinishing());
    }
}
