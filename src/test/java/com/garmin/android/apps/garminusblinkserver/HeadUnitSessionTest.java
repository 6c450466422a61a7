/*
 * Drives a whole head unit session through the real app under Robolectric, with LinkTestHost
 * playing Android's part and a HeadUnit object holding the other end of the accessory. setUp
 * resets app state, accepts the legal terms and binds the core service, in that order, before any
 * attach. tearDown always unplugs, so the session's timers and threads stop before the next test.
 * The tests check what the head unit receives after attach, video setup, safe mode and detach, and
 * that a refused permission sends nothing at all.
 */
package com.garmin.android.apps.garminusblinkserver;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.garmin.android.apps.garminusblinkserver.launcher.LauncherActivity;

import headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * A head unit session from the accessory attach on, through the app's own wiring. Run alone, it is
 * the start example: it prints what the head unit received and which screens were shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkTestHost.HostUsbManager.class)
public class HeadUnitSessionTest {
    /** What the phone's messages mean, by service * 100 + message. */
    private static final Map<Integer, String> MESSAGES = Map.of(101, "session request", 102, "frame",
            103, "device report", 104, "session terminate", 105, "alive update", 116, "screen state",
            117, "safety mask", 502, "Bluetooth name", 603, "mock location stopped");
    private HeadUnit headUnit;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        headUnit = new HeadUnit();
        LinkTestHost.acceptLegalTerms();
        LinkTestHost.bindCoreService();
    }

    @After
    public void tearDown() throws Exception {
        LinkTestHost.unplugHeadUnit(headUnit);
    }

    /** The accessory the attach handed the activity. */
    private static UsbAccessory accessory(GarminUsbLinkServerActivity start) {
        // Reads the accessory back from the attach intent, so later detach and permission
        // broadcasts name the same accessory object the app was given.
        return start.getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory.class);
    }

    @Test
    public void wholeSessionRunsThroughTheAppsWiring() throws Exception {
        GarminUsbLinkServerActivity start = LinkTestHost.attachHeadUnit(headUnit, true).get();

        // At least two messages must have arrived before the header is checked and session
        // messages 1 and 5 are read.
        assertTrue(idleUntil(() -> headUnit.received().size() >= 2));
        assertEquals("USBL", headUnit.header());
        HeadUnit.Received deviceInfo = headUnit.await(HeadUnit.SESSION, 1, 2000);
        // The first int of session message 1 must equal the width the app measured for the real
        // display.
        assertEquals(GarminUsbLinkServerApp.getRealWidth(), deviceInfo.payload.getInt(0));
        assertNotNull("alive update", headUnit.await(HeadUnit.SESSION, 5, 2000));

        // After the head unit reports its video ready, the app must start LauncherActivity; the
        // start is polled with idleUntil because it only shows once the main looper has run the
        // app's response.
        headUnit.sendVideoReady(800, 480, 160, 1, "00:11:22:33:44:55");
        Intent[] launcherIntent = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        assertTrue(idleUntil(() -> (launcherIntent[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(LauncherActivity.class.getName(), launcherIntent[0].getComponent().getClassName());
        // isFirstRun was set false by resetAppState, so its being true here means the session
        // start set it.
        assertTrue(GarminUsbLinkServerApp.isFirstRun);
        // The launcher is built from the captured intent because Robolectric records activity
        // starts but creates no activity for them.
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, launcherIntent[0]).setup();

        headUnit.sendSafeMode(1, 60);
        assertTrue(idleUntil(() -> SafetyModeController.getInstance().getSafetyModeState()));
        // Each try moves the main looper's clock on by 500 ms so that delayed posts run; session
        // message 17 is the safety mask.
        assertTrue("safety mask sent", idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return headUnit.received().stream().anyMatch(r -> r.service == HeadUnit.SESSION && r.message == 17);
        }));

        // The detach must carry the same accessory; the start activity finishing, a session
        // terminate (message 4) and the launcher finishing must all follow from it.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory(start)));
        assertTrue(idleUntil(start::isFinishing));
        assertNotNull("session terminate", headUnit.await(HeadUnit.SESSION, 4, 2000));
        assertTrue(launcher.get().isFinishing());
        // The count taken after detach is compared 1.5 s later; an alive update timer still
        // running would add messages in that time.
        int messages = headUnit.received().size();
        Thread.sleep(1500);
        assertEquals("no alive update after detach", messages, headUnit.received().size());

        System.out.println("Head unit received the header " + headUnit.header() + ", then:");
        // Each message is named by the key service * 100 + message; for example, service 1 message
        // 17 gives 117, "safety mask", while an unknown key prints null.
        headUnit.received().forEach(r -> System.out.println("  " + MESSAGES.get(r.service * 100 + r.message) + ": " + r));
        System.out.println("Screens shown: " + start.getClass().getSimpleName() + ", "
                + launcher.get().getClass().getSimpleName());
    }

    @Test
    public void usbStateEndsTheSessionOnlyWhenItTurnsOff() throws Exception {
        GarminUsbLinkServerActivity start = LinkTestHost.attachHeadUnit(headUnit, true).get();
        // A USB state of off with no earlier on must leave the session open; only on followed by
        // off ends it.
        app().sendBroadcast(usbState(false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("off without on before", start.isFinishing());

        app().sendBroadcast(usbState(true));
        app().sendBroadcast(usbState(false));
        assertTrue(idleUntil(start::isFinishing));
        assertNotNull("session terminate", headUnit.await(HeadUnit.SESSION, 4, 2000));
    }

    private static Intent usbState(boolean connected) {
        // Builds the platform's USB state broadcast from its action string and its "connected"
        // extra.
        return new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected);
    }

    @Test
    public void refusedAccessoryPermissionOpensNothing() throws Exception {
        GarminUsbLinkServerActivity start = LinkTestHost.attachHeadUnit(headUnit, false).get();

        // attachHeadUnit granted no permission, so the app waits for this permission answer, and a
        // denial must finish the start activity.
        app().sendBroadcast(new Intent("com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory(start))
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertTrue(idleUntil(start::isFinishing));
        // The 300 ms sleep gives any thread that could still write to the head unit time to do so
        // before checking that it got neither a header nor a message.
        Thread.sleep(300);
        assertEquals(null, headUnit.header());
        assertFalse(headUnit.received().iterator().hasNext());
    }
}
