package com.garmin.android.apps.garminusblinkserver.monitor;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {
    private static final String CAR_LAUNCHER = "com.example.carlauncher";

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        ShadowSettings.setCanDrawOverlays(true);
        LinkTestHost.installActivity(CAR_LAUNCHER + "/.Home", Intent.ACTION_MAIN, Intent.CATEGORY_CAR_DOCK,
                Intent.CATEGORY_CAR_MODE);
    }

    @Test
    public void blockedAppInFrontShowsWarningUntilSafeAppIsInFront() {
        ShadowUsageStatsManager usage = shadowOf(app().getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        usage.addEvent(CAR_LAUNCHER, now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        GarminUsbLinkCoreService core = LinkTestHost.bindCoreService();
        core.startBlockChecker();
        core.setBlockCheckerEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app().getString(R.string.warning_message_launch_forbidden_app),
                ((TextView) warning.findViewById(R.id.message)).getText().toString());

        usage.addEvent("com.example.safe", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(warning.isShowing());
    }
}
