/*
 * Tests the safety mode lock on the launcher. Turning SafetyModeController on must disable the
 * apps grid and the settings entries, show the safety toast on a tap and start nothing; turning it
 * off must restore them. A second test drives safe mode from a head unit while another app is in
 * front and checks the safety masks sent back. setUp only resets app state, so each test binds the
 * service and, where needed, accepts terms and attaches itself.
 */
package com.garmin.android.apps.garminusblinkserver;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.launcher.AppChooserActivity;
import com.garmin.android.apps.garminusblinkserver.launcher.AppsAdapter;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherActivity;
import com.garmin.android.apps.garminusblinkserver.launcher.TutorialActivity;

import headunit.HeadUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafetyModeTest {
    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    private ActivityController<LauncherActivity> startLauncher() {
        // isFirstRun is set before the launcher is created; the starts it makes on creation are
        // then cleared, so nextStarted sees only starts caused by taps.
        GarminUsbLinkServerApp.isFirstRun = true;
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        shadowOf(app()).clearNextStartedActivities();
        return launcher;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps (then lets the bound buttons' debounce reset) and tells if the safety toast showed. */
    private boolean tapShowsSafetyToast(Runnable tap) {
        // Toast records are cleared before each tap, so a toast from an earlier tap cannot make
        // the check pass.
        ShadowToast.reset();
        tap.run();
        idle();
        return ShadowToast.showedToast(app().getString(R.string.safety_mode_notification));
    }

    private String nextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // Null when nothing was started, so assertNull means the tap was blocked.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void safetyModeLocksAppsGridAndSettingsEntriesUntilOff() throws Exception {
        LinkTestHost.bindCoreService();
        LauncherActivity activity = startLauncher().get();
        SafetyModeController safety = SafetyModeController.getInstance();
        // The grid is looked up inside apps_viewpager, where the launcher shows it.
        GridView grid = activity.findViewById(R.id.apps_viewpager).findViewById(R.id.gridview);

        safety.setSafetyMode(true);
        idle();
        // The adapter's flag follows the controller only after the main looper has run the change.
        assertTrue(((AppsAdapter) grid.getAdapter()).isSafetyMode());
        // A tap at position 0 must show the toast and start nothing while locked; after unlocking,
        // the same tap must open AppChooserActivity.
        assertTrue(tapShowsSafetyToast(() -> grid.performItemClick(null, 0, 0)));
        assertNull(nextStarted());
        safety.setSafetyMode(false);
        idle();
        assertFalse(((AppsAdapter) grid.getAdapter()).isSafetyMode());
        assertFalse(tapShowsSafetyToast(() -> grid.performItemClick(null, 0, 0)));
        assertEquals(AppChooserActivity.class.getName(), nextStarted());

        activity.findViewById(R.id.imageViewSetting).performClick();
        idle();
        // The tutorial and about texts are looked up after the setting button click and an idle.
        TextView tutorial = activity.findViewById(R.id.tutorial_tv);
        TextView about = activity.findViewById(R.id.about_tv);
        safety.setSafetyMode(true);
        idle();
        // Locked entries must use the disable color; after unlocking, the tutorial text goes back
        // to app_text_color and its button opens TutorialActivity.
        int disabled = ContextCompat.getColor(activity, R.color.app_text_color_disable);
        assertEquals(disabled, tutorial.getCurrentTextColor());
        assertEquals(disabled, about.getCurrentTextColor());
        assertTrue(tapShowsSafetyToast(() -> activity.findViewById(R.id.tutorial_btn).performClick()));
        assertNull(nextStarted());

        safety.setSafetyMode(false);
        idle();
        assertEquals(ContextCompat.getColor(activity, R.color.app_text_color), tutorial.getCurrentTextColor());
        assertFalse(tapShowsSafetyToast(() -> activity.findViewById(R.id.tutorial_btn).performClick()));
        assertEquals(TutorialActivity.class.getName(), nextStarted());
    }

    @Test
    @Config(shadows = LinkTestHost.HostUsbManager.class)
    public void safeModeFromHeadUnitMasksTheAppInFrontAndOffRestores() throws Exception {
        HeadUnit headUnit = new HeadUnit();
        try {
            LinkTestHost.acceptLegalTerms();
            LinkTestHost.bindCoreService();
            LinkTestHost.attachHeadUnit(headUnit, true);
            // The user leaves the launcher for another app.
            startLauncher().pause();
            shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent("com.example.game",
                    System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);

            // Safe mode 1 must lead to a last mask of blocked 1 and showTimeout 0; safe mode 0
            // must restore it to blocked 0 and showTimeout 1.
            headUnit.sendSafeMode(1, 60);
            assertTrue("blocked", idleUntil(() -> lastMaskIs(headUnit, 1, 0)));
            headUnit.sendSafeMode(0, 0);
            assertTrue("restored", idleUntil(() -> lastMaskIs(headUnit, 0, 1)));
        } finally {
            // Unplugs even when an assertion fails, so the session cannot run on into the next
            // test.
            LinkTestHost.unplugHeadUnit(headUnit);
        }
    }

    /** Whether the last safety mask (session message 17) is blocked, showTimeout; time runs on. */
    private static boolean lastMaskIs(HeadUnit headUnit, int blocked, int showTimeout) {
        // Every check moves the main looper's clock on by 500 ms so delayed masks get sent;
        // idleUntil may call this up to 250 times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<HeadUnit.Received> masks = headUnit.received();
        // Keeps only session message 17 entries, and only the last of them decides the result.
        masks.removeIf(r -> r.service != HeadUnit.SESSION || r.message != 17);
        if (masks.isEmpty()) {
            return false;
        }
        ByteBuffer payload = masks.get(masks.size() - 1).payload;
        // The mask payload holds blocked as an int at byte 0 and showTimeout as an int at byte 4.
        return payload.getInt(0) == blocked && payload.getInt(4) == showTimeout;
    }
}
