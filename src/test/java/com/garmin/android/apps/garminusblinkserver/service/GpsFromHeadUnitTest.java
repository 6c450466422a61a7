/*
 * Tests that GPS messages from a HeadUnit switch the phone's GPS provider on and off and feed it
 * locations. TestProviders maps Android's test-provider calls onto ShadowLocationManager's
 * provider flags and simulated locations, so the effect can be read with isProviderEnabled and
 * getLastKnownLocation. setUp allows the mock location app op for this app, enables location with
 * GPS off, then attaches the head unit; the test waits on the looper for each change.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.garmin.android.apps.garminusblinkserver.LinkTestHost;

import headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.ByteBuffer;

/** Job 6: the head unit's GPS turns the phone's GPS provider into a test provider fed by it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LinkTestHost.HostUsbManager.class, GpsFromHeadUnitTest.TestProviders.class})
public class GpsFromHeadUnitTest {

    /** Android's test providers: Robolectric's location service ignores these calls. */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            // Enabling a test provider sets the shadow's provider flag, the same one gpsOn()
            // reads.
            setProviderEnabled(provider, enabled);
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            // Removing the test provider reads as disabled, so gpsOn() cannot tell removal from
            // being switched off.
            setProviderEnabled(provider, false);
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // The simulated location becomes the provider's last known location, which the test
            // reads back.
            simulateLocation(provider, location);
        }
    }

    private HeadUnit headUnit;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
        headUnit = new HeadUnit();
        LinkTestHost.acceptLegalTerms();
        LinkTestHost.bindCoreService();
        // The platform lets only an app allowed OPSTR_MOCK_LOCATION for its uid and package use
        // test providers, so this is set before the head unit attaches.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        locationManager = app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        // GPS starts off, so the switch to on after status 2 is a real change.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        LinkTestHost.attachHeadUnit(headUnit, true);
    }

    @After
    public void tearDown() throws Exception {
        LinkTestHost.unplugHeadUnit(headUnit);
    }

    private boolean gpsOn() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void headUnitStatusAndLocationsDriveTheGpsProvider() throws Exception {
        headUnit.sendGpsStatus(2);
        assertTrue("status 2 turns it on", idleUntil(this::gpsOn));

        // A location message cut to one double.
        headUnit.send(HeadUnit.GPS, 1, ByteBuffer.allocate(8).putDouble(0, 1.0));
        // A full 52-byte location comes right after the cut one; the wait below ends at the first
        // fix, so the exact checks pass only if the cut message produced none.
        headUnit.sendLocation(47.5, 8.25, 4.5f, 430.0, 90.5f, 12.5f);
        assertTrue(idleUntil(() -> locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null));
        Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A delta of 0: every field must arrive unchanged, floats included.
        assertEquals(47.5, fix.getLatitude(), 0);
        assertEquals(8.25, fix.getLongitude(), 0);
        assertEquals(4.5f, fix.getAccuracy(), 0);
        assertEquals(430.0, fix.getAltitude(), 0);
        assertEquals(90.5f, fix.getBearing(), 0);
        assertEquals(12.5f, fix.getSpeed(), 0);

        // Status 0, any value other than 2 for this test, must turn the provider off.
        headUnit.sendGpsStatus(0);
        assertTrue("another status turns it off", idleUntil(() -> !gpsOn()));
        // A service response of 5 turns it on again without a new status message.
        headUnit.sendGpsServiceResponse(5);
        assertTrue("service response 5 turns it on", idleUntil(this::gpsOn));
    }
}
