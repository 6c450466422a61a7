/*
 * Checks how the phone's screen state and rotation settings reach a session. Every test starts
 * with a permitted head unit attached after reset, legal acceptance and service binding, and
 * unplugs it afterwards. Screen off and on broadcasts must reach the head unit as session
 * screen-state messages, in order. Locking rotation at 90 degrees must make the start activity
 * report landscape.
 */
package com.garmin.android.apps.garminusblinkserver;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

/** Job 15: the phone's screen state and rotation settings during a head unit session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkTestHost.HostUsbManager.class)
public class PhoneStateTest {
    private HeadUnit headUnit;
    private GarminUsbLinkServerActivity start;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        headUnit = new HeadUnit();
        LinkTestHost.acceptLegalTerms();
        LinkTestHost.bindCoreService();
        start = LinkTestHost.attachHeadUnit(headUnit, true).get();
    }

    @After
    public void tearDown() throws Exception {
        LinkTestHost.unplugHeadUnit(headUnit);
    }

    private List<Integer> screenStates() {
        // Collects the first int of every session message 16 in the order received; screen off
        // gives 0 and screen on gives 1.
        return headUnit.received().stream().filter(r -> r.service == HeadUnit.SESSION && r.message == 16)
                .map(r -> r.payload.getInt(0)).collect(Collectors.toList());
    }

    @Test
    public void screenOffAndOnReachTheHeadUnit() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Waits for both messages before comparing, since they only arrive once the main looper
        // has run the receivers.
        assertTrue(idleUntil(() -> screenStates().size() == 2));
        assertEquals(List.of(0, 1), screenStates());
    }

    @Test
    public void rotationLockedToNinetyDegreesReportsLandscape() {
        assertEquals(Configuration.ORIENTATION_PORTRAIT, start.getOrientation());
        ContentResolver resolver = app().getContentResolver();
        // With auto-rotation off (0), USER_ROTATION decides; ROTATION_90 turns the portrait screen
        // to landscape.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION, Surface.ROTATION_90);
        // The idle lets settings work posted to the main looper run before the orientation is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, start.getOrientation());
    }
}
