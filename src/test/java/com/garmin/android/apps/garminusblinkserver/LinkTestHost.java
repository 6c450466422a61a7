/*
 * Plays the host's side for the tests. It shadows UsbManager so openAccessory returns the
 * descriptor whose other end a HeadUnit holds, hands the app the core service for bindService, and
 * pumps the main looper while the app's other threads work. Tests call resetAppState,
 * acceptLegalTerms and bindCoreService first, then attachHeadUnit, and always unplugHeadUnit at
 * the end. plugged links the last two, so unplugging can wait for the right start activity to
 * finish. idleUntil is the shared wait, because work from other threads only reaches the
 * assertions after main looper posts run.
 */
package com.garmin.android.apps.garminusblinkserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.garmin.android.apps.autoplusshow.R;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.launcher.LauncherConfig;
import com.garmin.android.apps.garminusblinkserver.launcher.LegalActivity;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import headunit.HeadUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a phone: it hands the app its accessory descriptor and
 * its bound core service, and runs the main looper while other threads work.
 */
public final class LinkTestHost {

    /** Opens the accessory on the descriptor the head unit stand-in holds the other end of. */
    @Implements(UsbManager.class)
    public static class HostUsbManager extends ShadowUsbManager {
        /**
         * Static because the app obtains its own UsbManager and shadow instance, so the descriptor
         * is shared through the class; attachAccessory sets it before every attach.
         */
        static ParcelFileDescriptor accessoryEnd;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Returns the same descriptor whatever accessory is asked for.
            return accessoryEnd;
        }
    }

    /** The start activity of the head unit plugged in last, until it is unplugged. */
    private static GarminUsbLinkServerActivity plugged;

    private LinkTestHost() {
    }

    public static GarminUsbLinkServerApp app() {
        // The cast holds only while the test manifest names the app class as the application.
        return (GarminUsbLinkServerApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives each test a new application but keeps the app's static state: the
     * singletons and flags go back to how a fresh process has them.
     */
    public static void resetAppState() throws Exception {
        // Fields are found by name through reflection, so a renamed field fails here with
        // NoSuchFieldException rather than leaving old state behind.
        setStatic(SafetyModeController.class, "instance", null);
        setStatic(LauncherConfig.class, "instance", null);
        setStatic(AppUtils.class, "blockAppList", null);
        setStatic(GarminUsbLinkCoreService.class, "overlayReady", false);
        setStatic(GarminUsbLinkCoreService.class, "blinkRunning", false);
        AppUtils.setLinkService(null);
        AppUtils.pending.set(false);
        AppUtils.autoPlayActive.set(false);
        GarminUsbLinkServerApp.isFirstRun = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that class itself, and setAccessible lets
        // private ones be written; the null target works because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A user accepts the legal terms the way LegalActivity asks for it. */
    public static void acceptLegalTerms() {
        ActivityController<LegalActivity> legal = Robolectric.buildActivity(LegalActivity.class).setup();
        // Ticks the agreement box before pressing continue, as a user must.
        legal.get().findViewById(R.id.checkbox_agreement).performClick();
        legal.get().findViewById(R.id.button_continue).performClick();
        // Takes the legal activity through the rest of its lifecycle so it does not stay alive
        // during the test.
        legal.pause().stop().destroy();
    }

    /** The core service as Android creates it for bindService. */
    public static GarminUsbLinkCoreService bindCoreService() {
        // setupService creates the service and runs onCreate; registering its binder makes any
        // bindService for this component connect to this instance.
        GarminUsbLinkCoreService service = Robolectric.setupService(GarminUsbLinkCoreService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), GarminUsbLinkCoreService.class), service.onBind(null));
        return service;
    }

    /**
     * Installs the activity component ("package/class", or "package/.Class") answering action with
     * categories; its package is added too if needed.
     */
    public static void installActivity(String component, String action, String... categories) {
        // The short form expands a leading dot with the package, so "com.a/.B" names com.a.B.
        ComponentName activity = ComponentName.unflattenFromString(component);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        // The filter holds the action and every given category, so an intent that matches it
        // resolves to this activity.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Plugs the head unit in: the accessory attach starts GarminUsbLinkServerActivity; when the
     * accessory is permitted, waits for the session request (service 1 message 1) the app sends.
     */
    public static ActivityController<GarminUsbLinkServerActivity> attachHeadUnit(HeadUnit headUnit,
            boolean permitted) throws InterruptedException {
        // attachAccessory runs before the activity is built, so HostUsbManager already holds the
        // descriptor when the app opens the accessory.
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, attachAccessory(headUnit.phoneEnd(), permitted));
        ActivityController<GarminUsbLinkServerActivity> start =
                Robolectric.buildActivity(GarminUsbLinkServerActivity.class, attached).setup();
        // idle runs the work the activity posted during setup before plugged is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        plugged = start.get();
        if (permitted) {
            // Only a permitted attach is awaited; without permission the app is waiting for a
            // permission answer and sends nothing yet.
            assertNotNull("session request", headUnit.await(HeadUnit.SESSION, 1, 2000));
        }
        return start;
    }

    /**
     * Unplugs the head unit: the detach reaches the app, which ends the session before the head
     * unit's end closes, so no timer or thread of this session runs on into the next test.
     */
    public static void unplugHeadUnit(HeadUnit headUnit) throws InterruptedException {
        try {
            if (plugged != null) {
                // This is a device detach with no accessory extra; the assert waits up to five
                // seconds for the start activity to finish.
                app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
                assertTrue("session closed", idleUntil(plugged::isFinishing));
            }
        } finally {
            // The finally clears plugged and closes the head unit even when the wait fails, so the
            // next test starts unplugged.
            plugged = null;
            headUnit.close();
        }
    }

    /** An attached accessory whose descriptor is accessoryEnd. */
    private static UsbAccessory attachAccessory(ParcelFileDescriptor accessoryEnd, boolean permitted) {
        HostUsbManager.accessoryEnd = accessoryEnd;
        // The same UsbAccessory object is both attached and, when permitted, granted, so
        // permission queries for it follow the permitted argument.
        UsbAccessory accessory = new UsbAccessory("maker", "head unit", "test", "1.0", "uri", "1");
        ShadowUsbManager usb = shadowOf(app().getSystemService(UsbManager.class));
        usb.setAttachedUsbAccessory(accessory);
        if (permitted) {
            usb.grantPermission(accessory);
        }
        return accessory;
    }

    /** Runs the main looper until condition holds or five seconds have passed. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with 20 ms sleeps make the five seconds (250 × 20 ms = 5000 ms, plus time
        // spent idling); the condition is checked after each idle, so posts from other threads
        // have run first.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
