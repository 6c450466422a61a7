/*
 * Robolectric tests of the core service's block checker. Each test sets up the foreground app or
 * the call state through shadows, starts the checker the way a session does, and moves the main
 * looper clock on so the checker's timed passes run. The first test shows that a warning dialog
 * appears while CAR_LAUNCHER is in front and goes away once another package is newer in front. The
 * other two call startSessionChecker a second time on the same core: a warning that still applies
 * must stay up, and a ringing call must keep exactly one overlay window.
 */
package com.garmin.android.apps.garminusblinkserver.monitor;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {
    /**
     * Package whose foreground events the tests add; setUp registers its home activity under the
     * car dock and car mode categories.
     */
    private static final String CAR_LAUNCHER = "com.example.carlauncher";

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        // Makes Settings.canDrawOverlays report true before any checker pass, for the dialog and
        // overlay windows these tests expect.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers CAR_LAUNCHER's .Home for ACTION_MAIN with both car categories; both warning
        // tests expect a warning while only this package is in front.
        LinkTestHost.installActivity(CAR_LAUNCHER + "/.Home", Intent.ACTION_MAIN, Intent.CATEGORY_CAR_DOCK,
                Intent.CATEGORY_CAR_MODE);
    }

    /** Starts the checker as each session does, and lets it make its first passes. */
    private static void startSessionChecker(GarminUsbLinkCoreService core) {
        // Started first, then enabled, in the order a session uses; idleFor(1 s) runs every main
        // looper task due within that second, and the tests expect the first pass to have run by
        // then.
        core.startBlockChecker();
        core.setBlockCheckerEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void blockedAppInFrontShowsWarningUntilSafeAppIsInFront() {
        ShadowUsageStatsManager usage = shadowOf(app().getSystemService(UsageStatsManager.class));
        // Event times are set relative to now so their order is clear: the launcher at now-2000,
        // the later package at now-1000.
        long now = System.currentTimeMillis();
        usage.addEvent(CAR_LAUNCHER, now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        startSessionChecker(LinkTestHost.bindCoreService());

        // The latest dialog created, which must have come from the checker during the one second
        // idled in startSessionChecker.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app().getString(R.string.warning_message_launch_forbidden_app),
                ((TextView) warning.findViewById(R.id.message)).getText().toString());

        // A newer MOVE_TO_FOREGROUND (now-1000 is after now-2000) makes com.example.safe the front
        // app; one more second lets the next pass see it and dismiss the same dialog object.
        usage.addEvent("com.example.safe", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(warning.isShowing());
    }

    @Test
    public void warningShownBeforeANewSessionStaysWhileTheAppStillBlocks() {
        shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(CAR_LAUNCHER,
                System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        GarminUsbLinkCoreService core = LinkTestHost.bindCoreService();
        startSessionChecker(core);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());

        // A second session start on the same core; CAR_LAUNCHER is still the newest foreground
        // event, so the warning shown earlier must still be showing.
        startSessionChecker(core);
        assertTrue(warning.isShowing());
    }

    @Test
    public void callWarningOverlayIsAddedOnceAndRemovedWhenTheCallEnds() {
        // READ_PHONE_STATE is granted before the checker starts, since the checker must follow the
        // call state set below.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = app().getSystemService(TelephonyManager.class);
        GarminUsbLinkCoreService core = LinkTestHost.bindCoreService();
        // The shadow of the window manager taken from the core's own context records views added
        // to it, so its count is the number of overlay windows.
        ShadowWindowManagerImpl windows = Shadow.extract(core.getSystemService(WindowManager.class));
        startSessionChecker(core);
        // Ringing is set after the checker runs; one second of looper time lets it react, and
        // exactly one overlay must be added.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, windows.getViews().size());

        // Restarting while the phone still rings must not add a second overlay; the count stays 1.
        startSessionChecker(core);
        assertEquals(1, windows.getViews().size());

        // Going back to idle ends the call, and the next second must remove the overlay, leaving 0
        // views.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, windows.getViews().size());
    }
}
