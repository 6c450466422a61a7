/*
 * Checks which VIDEO_READY messages the core takes as its sink and how long one stays. A sink with
 * a width or dpi out of bounds is ignored, one within bounds fixes the bit rate, a second one is
 * ignored while the first holds, and after VIDEO_NOT_READY stops capture a new sink is taken
 * again. The bit rate is the only thing checked for which sink was taken.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import com.garmin.android.apps.garminusblinkserver.LinkTestHost;

import headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The core takes one VIDEO_READY within the sink bounds and keeps it until capture stops. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkTestHost.HostUsbManager.class)
public class SinkBoundsTest {
    private HeadUnit headUnit;
    private GarminUsbLinkCoreService core;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        headUnit = new HeadUnit();
        LinkTestHost.acceptLegalTerms();
        core = LinkTestHost.bindCoreService();
        LinkTestHost.attachHeadUnit(headUnit, true);
    }

    @After
    public void tearDown() throws Exception {
        LinkTestHost.unplugHeadUnit(headUnit);
    }

    /** Sends a VIDEO_READY and runs the core until it has read it: each one read starts the launcher. */
    private void videoReady(int width, int height, int dpi) throws InterruptedException {
        headUnit.sendVideoReady(width, height, dpi, 1, "00:11:22:33:44:55");
        assertTrue(idleUntil(() -> shadowOf(app()).getNextStartedActivity() != null));
    }

    @Test
    public void onlyASinkWithinBoundsIsTakenAndItHoldsUntilCaptureStops() throws Exception {
        // A capture grant that came before the sink is kept, so a later stop ends it.
        core.startCaptureScreen(new MediaProjection(app(), ReflectionHelpers.createNullProxy(IMediaProjection.class)));

        // 4097 is one above the 4096 width taken below, and dpi 59 is refused; the bit rate after
        // the next call shows that neither was taken.
        videoReady(4097, 480, 160);
        videoReady(800, 480, 59);
        videoReady(4096, 600, 640);
        // width * height * 25 fps * HIGH_MOTION ordinal 2 * 0.15
        assertEquals(18432000, core.getDynamicBitRate());
        // Sent without waiting; its bit rate would be 2880000, so the value checked after the stop
        // shows that it was ignored.
        headUnit.sendVideoReady(800, 480, 160, 1, "00:11:22:33:44:55");

        headUnit.sendVideoNotReady();
        // VIDEO_NOT_READY stops capture, which is seen as the projection kept earlier becoming
        // null.
        assertTrue(idleUntil(() -> core.getMediaProjection() == null));
        assertEquals("the second sink was ignored", 18432000, core.getDynamicBitRate());
        // After the stop, a sink is taken again: 800 * 480 = 384000, * 25 * 2 = 19200000, * 0.15 =
        // 2880000.
        videoReady(800, 480, 160);
        assertEquals(2880000, core.getDynamicBitRate());
    }
}
