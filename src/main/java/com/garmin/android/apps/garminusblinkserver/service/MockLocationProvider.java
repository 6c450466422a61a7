/*
 * Feeds locations received over message channel 6 into the platform LocationManager through a test
 * provider under the GPS provider name. A service response of 5 or a mock status of 2 installs the
 * test provider, and other values remove it. Location updates are decoded and pushed only while
 * the provider is installed and allowed. mockEnabled tracks whether this instance has added the
 * provider. release removes the provider, and reset sends a stop notice over the channel.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;

import lib.usblink.core.protocol.session.channel.MessageChannel;
import lib.usblink.core.protocol.session.channel.MessageService;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

class MockLocationProvider
        extends MessageService {

    /**
     * Held weakly; notifyListenerStop sends nothing once the channel has been collected.
     */
    private WeakReference<MessageChannel> channelRef;

    private LocationManager locationManager;

    private String providerName = LocationManager.GPS_PROVIDER;

    /**
     * True only between a successful addTestProvider and the next removal by stopMockLocation.
     */
    private boolean mockEnabled = false;

    private boolean serviceReady = false;

    /**
     * Mirrors AppUtils.isMockLocationEnabled, refreshed on each start and forced false when
     * installing the provider throws.
     */
    private boolean allowed = false;


    /**
     * Constructor
     *
     * @param context     A valid {@link Context} reference
     * @param channelRef A reference to the channel the mock location service sends on
     */
    public MockLocationProvider(Context context, WeakReference<MessageChannel> channelRef) {

        this.channelRef = channelRef;

        // A null reference leaves no channel registered, but the location manager is still set up.
        if (channelRef != null) {
            registerChannel(6, channelRef.get());
        }

        this.allowed = AppUtils.isMockLocationEnabled();
        this.locationManager =
                (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /* (non-Javadoc)
     * @see lib.usblink.core.protocol.session.channel.MessageService#dispatchMessage(int, int, java.nio.ByteBuffer)
     */
    @Override
    public void dispatchMessage(int bufferId, int msgId, ByteBuffer data) {

        switch (msgId) {

            case 1: // location update
                handleLocationUpdate(data);
                break;

            case 2: // mock location status
                handleMockLocationStatus(data);
                break;

            case 4: // service response
                handleServiceResponse(data);
                break;

            default:
                break;
        }
    }

    public boolean isServiceReady() {

        return this.serviceReady;
    }

    /* (non-Javadoc)
     * @see lib.usblink.core.protocol.session.channel.MessageService#reset()
     */
    @Override
    public void reset() {

        super.reset();
        notifyListenerStop();
    }

    /* (non-Javadoc)
     * @see lib.usblink.core.protocol.session.channel.MessageService#release()
     */
    @Override
    public void release() {

        // The test provider is removed before the base service is released.
        stopMockLocation();
        super.release();
    }

    public boolean startMockLocation() {

        allowed = AppUtils.isMockLocationEnabled();

        // Any test provider already under this name is removed first; a failure there is only
        // logged, and the add is attempted anyway.
        if (allowed && !mockEnabled) {
            try {
                locationManager.removeTestProvider(providerName);
            } catch (Exception e) {
                GarminUsbLinkServerApp.logMessage("catch Exception: " + e.toString());
                e.printStackTrace();
            }

            try {
                locationManager.addTestProvider(
                        providerName,
                        true, // requiresNetwork,
                        true, // requiresSatellite,
                        false, // requiresCell,
                        false, // hasMonetaryCost,
                        true, // supportsAltitude,
                        true, // supportsSpeed,
                        true, // supportsBearing,
                        Criteria.POWER_HIGH, // powerRequirement
                        Criteria.ACCURACY_FINE); // accuracy

                locationManager.setTestProviderEnabled(providerName, true);
                locationManager.setTestProviderStatus(providerName,
                        LocationProvider.AVAILABLE,
                        null,
                        System.currentTimeMillis());

                mockEnabled = true;

                allowed = true;
            } catch (Exception e) {
                GarminUsbLinkServerApp.logMessage("catch Exception: " + e.toString());
                allowed = false;
                e.printStackTrace();
            }
        }

        // Example: with mock locations disabled, allowed stays false and stopMockLocation runs; it
        // removes nothing unless mockEnabled is true, and the method returns false.
        if (allowed == false) {
            stopMockLocation();
        }

        GarminUsbLinkServerApp.logMessage("startMockLocation: " + allowed);
        return allowed;
    }

    public void stopMockLocation() {

        GarminUsbLinkServerApp.logMessage("stopMockLocation");

        // Only removes a provider this instance added, so repeated stops do nothing.
        if (mockEnabled) {
            try {
                locationManager.removeTestProvider(providerName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mockEnabled = false;
        }
    }

    private void notifyListenerStop() {

        if (channelRef != null) {
            MessageChannel instance = channelRef.get();

            if (instance != null) {
                // Sends message 3 on channel 6 with a null payload.
                instance.sendMessage(6, 3, null);
            }
        }
    }

    private void handleMockLocationStatus(ByteBuffer data) {

        final int kDataSize = 4;

        if (data.remaining() < kDataSize) {
            return;
        }

        int status = data.getInt();

        GarminUsbLinkServerApp.logMessage("handleMockLocationProviderStatus!! status=" + status);
        // Example: status 2 starts the mock provider; any other value, including 0, stops it.
        if (2 == status) {
            startMockLocation();
        } else {
            stopMockLocation();
        }
    }

    private void handleLocationUpdate(ByteBuffer data) {

        // Fields arrive in the order of the sum: two doubles, a float, a double, a float, a long,
        // a float and a long, 52 bytes. utcTime and sequence are read only to advance the buffer;
        // the stored time comes from the local clock.
        final int kDataSize = 52;//8+8+4+8+4+8+4+8

        if (data.remaining() < kDataSize) {
            return;
        }

        final double lat = data.getDouble();
        final double lon = data.getDouble();
        final float accuracy = data.getFloat();
        final double altitude = data.getDouble();
        float bearing = data.getFloat();
        long utcTime = data.getLong();
        float speed = data.getFloat();
        long sequence = data.getLong();
        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        // The elapsed-realtime stamp is only set on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());

        pushLocation(location);
    }

    private void handleServiceResponse(ByteBuffer data) {

        final int kDataSize = 4;

        if (data.remaining() < kDataSize) {
            return;
        }

        int response = data.getInt();

        GarminUsbLinkServerApp.logMessage("handleServiceResponse!! response=" + response);
        // Response 5 marks the service ready and installs the provider; any other value clears
        // readiness and removes it.
        if (5 == response) {
            this.serviceReady = true;
            startMockLocation();
        } else {
            this.serviceReady = false;
            stopMockLocation();
        }
    }

    /**
     * Sets the mock location.
     *
     * @param location the location
     */
    private void pushLocation(Location location) {

        // A location is dropped unless mock locations are allowed, the provider is installed and
        // LocationManager reports it enabled; the provider name is set to match before it is
        // pushed.
        if (allowed && mockEnabled && locationManager.isProviderEnabled(providerName)) {
            location.setProvider(this.providerName);
            locationManager.setTestProviderLocation(this.providerName, location);
        }
    }
}
