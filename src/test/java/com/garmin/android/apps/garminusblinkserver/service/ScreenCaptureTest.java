/*
 * Tests the screen capture grant and the encoder path to the head unit. The first two tests drive
 * LauncherActivity's request for a media projection grant: an OK result must reach the core
 * through ForegroundService and its notification, and a cancel must show a prompt whose continue
 * button asks again. The third binds the core to a HeadUnit, starts capture on a projection, feeds
 * one input buffer to the encoder the core started, and checks that the same bytes and an
 * orientation report come out on SESSION. ShadowSurfaceCodec passes the started codec to the test
 * through a static queue.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherActivity;

import headunit.HeadUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    /** The encoder's input surface and, once started, the encoder itself for the test to feed. */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceCodec extends ShadowMediaCodec {
        /**
         * Filled from native_start on whatever thread the core starts the encoder on, and drained
         * by the test's poll, which waits across threads.
         */
        static final BlockingQueue<MediaCodec> started = new LinkedBlockingQueue<>();
        /**
         * The MediaCodec this shadow belongs to, the object queued once it starts.
         */
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // A new Surface with nothing behind it, so the core gets an input surface without a
            // real encoder.
            return new Surface();
        }

        @Override
        @Implementation
        protected void native_start() {
            // The codec starts before it is queued, so the test never dequeues from a codec that
            // is not started.
            super.native_start();
            started.add(codec);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private GarminUsbLinkCoreService core;
    /** The core keeps the projection weakly; ForegroundService holds it in the app, the test here. */
    private MediaProjection projection;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    /** A projection whose system side answers nothing. */
    private static IMediaProjection projectionImpl() {
        // Every call on the proxy returns null, zero or false.
        return ReflectionHelpers.createNullProxy(IMediaProjection.class);
    }

    /** Starts the launcher bound to a core service; it asks for the capture grant (request 1). */
    private LauncherActivity startLauncher() {
        GarminUsbLinkServerApp.isFirstRun = true;
        core = LinkTestHost.bindCoreService();
        // setup() runs the activity through create, start and resume; idle() then runs posted main
        // looper work, after which the grant request must have been started for result.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantReachesCoreThroughForegroundService() {
        ShadowActivity shadow = shadowOf(startLauncher());
        // The request intent is kept so receiveResult can answer that exact request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface with the descriptor return the null proxy, so
        // the token in the grant reads as an IMediaProjection.
        token.attachInterface(projectionImpl(), IMediaProjection.Stub.DESCRIPTOR);
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // Clears services started earlier, such as by binding the core, so the next started
        // service is the one the result caused.
        shadowOf(app).clearStartedServices();

        shadow.receiveResult(request, Activity.RESULT_OK, grant);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so one is built from the started
        // intent and sent one start command (flags 0, startId 1).
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The service must be in the foreground with a notification titled
        // capture_notification_title.
        assertEquals(app.getString(R.string.capture_notification_title), shadowOf(service)
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(core.getMediaProjection());
    }

    @Test
    public void refusalShowsPromptWhoseContinueAsksAgain() {
        LauncherActivity activity = startLauncher();
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;

        // A cancel carries no data intent.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);

        View layout = activity.findViewById(R.id.initial_setting_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(activity.getString(R.string.allow_capture_phone_screen),
                ((TextView) layout.findViewById(R.id.initial_setting_title)).getText().toString());
        Button button = layout.findViewById(R.id.initial_setting_button);
        assertEquals(activity.getString(R.string.continue_button), button.getText().toString());
        button.performClick();
        // The new request uses request code 1 again, and the prompt is hidden once it is made.
        assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    @Config(shadows = {ShadowSurfaceCodec.class, LinkTestHost.HostUsbManager.class})
    public void captureSendsEncodedFramesWithOrientationToTheHeadUnit() throws Exception {
        // Adds a video/avc encoder whose codec copies each input buffer to its output, so the
        // frame sent must equal the bytes queued.
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
        HeadUnit headUnit = new HeadUnit();
        try {
            LinkTestHost.acceptLegalTerms();
            core = LinkTestHost.bindCoreService();
            LinkTestHost.attachHeadUnit(headUnit, true);
            // Capture starts only after the core has read VIDEO_READY, shown by the launcher it
            // starts on each one read.
            headUnit.sendVideoReady(800, 480, 160, 1, "00:11:22:33:44:55");
            assertTrue(LinkTestHost.idleUntil(() -> shadowOf(app).getNextStartedActivity() != null));

            projection = new MediaProjection(app, projectionImpl());
            core.startCaptureScreen(projection);
            // The test stands in for the virtual display: one frame into the started encoder.
            MediaCodec encoder = ShadowSurfaceCodec.started.poll(5, TimeUnit.SECONDS);
            // The timeout is in microseconds: 1000000 is one second.
            int index = encoder.dequeueInputBuffer(1000000);
            encoder.getInputBuffer(index).put(new byte[] {1, 2, 3});
            // Queues 3 bytes at offset 0 with time 0 and no flags; the copying codec returns them
            // as one output.
            encoder.queueInputBuffer(index, 0, 3, 0, 0);

            // SESSION message 2 carries the encoded frame, and message 3 the orientation report
            // whose int at byte offset 8 must equal the configuration's orientation.
            HeadUnit.Received frame = headUnit.await(HeadUnit.SESSION, 2, 5000);
            assertNotNull("frame", frame);
            byte[] bytes = new byte[frame.payload.remaining()];
            frame.payload.get(bytes);
            assertArrayEquals(new byte[] {1, 2, 3}, bytes);
            HeadUnit.Received report = headUnit.await(HeadUnit.SESSION, 3, 5000);
            assertNotNull("orientation report", report);
            assertEquals(app.getResources().getConfiguration().orientation, report.payload.getInt(8));

            // Stopping capture must drop the core's projection.
            core.stopCaptureScreen();
            assertEquals(null, core.getMediaProjection());
        } finally {
            LinkTestHost.unplugHeadUnit(headUnit);
        }
    }
}
