/*
 * Runs one head-unit session from start to end. onCreate sends the user to the legal screen first
 * if needed, then finds the USB accessory and gets permission for it. onAccessoryAttached opens
 * the accessory and starts and binds the core service, and onServiceConnected hands the service
 * the descriptor and starts its parts in a fixed order. Transport and receiver callbacks reach the
 * main thread through the handler, and every way out goes through closeSession. coreService is the
 * shared state: null before binding and after teardown, and checked before each use.
 */
package com.garmin.android.apps.garminusblinkserver;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Surface;

import com.garmin.android.apps.garminusblinkserver.device.AppUtils;
import com.garmin.android.apps.garminusblinkserver.monitor.AccelerometerObserver;
import com.garmin.android.apps.garminusblinkserver.monitor.UserRotationObserver;
import com.garmin.android.apps.garminusblinkserver.receiver.ScreenStateReceiver;
import com.garmin.android.apps.garminusblinkserver.receiver.UsbStateReceiver;
import com.garmin.android.apps.garminusblinkserver.service.GarminUsbLinkCoreService;

import java.nio.charset.StandardCharsets;

import lib.usblink.core.protocol.session.channel.BtConfigHolder;

/**
 * The start for a head unit: opens the USB accessory, starts the core service's parts and ends
 * them all when the head unit goes away.
 */
public class GarminUsbLinkServerActivity extends Activity implements UsbAccessoryListener,
        BtConfigHolder.ConnectionListener, BtConfigHolder.StatusListener {

    private static final String TAG = GarminUsbLinkServerActivity.class.getSimpleName();
    /**
     * The same action is used in the receiver's filter and in the permission PendingIntent, so the
     * system's answer reaches UsbStateReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION";
    /** Index of "video/avc" in GarminUsbLinkServerApp.supportedVideoMimeTypes. */
    private static final int VIDEO_ENCODING_AVC = 1;

    private UsbManager usbManager;
    /**
     * Opened in onAccessoryAttached before the service is bound, and handed to the transport in
     * onServiceConnected, so it must be set before binding.
     */
    private ParcelFileDescriptor accessoryDescriptor;
    /**
     * Null until the binder arrives, and set back to null by onServiceDisconnected and
     * closeSession.
     */
    private GarminUsbLinkCoreService coreService;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean serviceBound = false;

    /**
     * The four are created and registered together, so usbStateReceiver being non-null means all
     * four are registered.
     */
    private UsbStateReceiver usbStateReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private AccelerometerObserver accelerometerObserver;
    private UserRotationObserver userRotationObserver;

    /** Last values of the two rotation settings: auto-rotate on, and the rotation the user fixed. */
    private int accelerometerRotation = 1;
    private int userRotation = Surface.ROTATION_0;

    /** 0/1: screen off/on from ScreenStateReceiver; 201/202: the rotation settings changed. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                    if (coreService != null) {
                        // The message code itself is passed on as the state, 0 for off and 1 for
                        // on.
                        coreService.reportMobileScreenState(msg.what);
                    }
                    break;
                case 201:
                    // The observers must send an Integer in obj, or this cast throws.
                    accelerometerRotation = (Integer) msg.obj;
                    break;
                case 202:
                    userRotation = (Integer) msg.obj;
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The LocalBinder cast works only because the service runs in this process.
            coreService = ((GarminUsbLinkCoreService.LocalBinder) service).getService();
            // The service is also made known to AppUtils and SafetyModeController, so parts
            // outside this activity can reach it.
            AppUtils.setLinkService(coreService);
            SafetyModeController.getInstance().setCoreService(coreService);

            // Size and density come from the app's real display values, and the encoding is sent
            // as the AVC index.
            BtConfigHolder.DeviceInfo deviceInfo = new BtConfigHolder.DeviceInfo(
                    GarminUsbLinkServerApp.getRealWidth(), GarminUsbLinkServerApp.getRealHeight(),
                    GarminUsbLinkServerApp.getDensityDpi(), VIDEO_ENCODING_AVC, 1, 0);
            // This activity is both the connection and the status listener. The transport is set
            // up with the descriptor before it is started, and the session request is issued only
            // after all other parts run.
            coreService.setupAccessoryTransport(accessoryDescriptor, deviceInfo,
                    GarminUsbLinkServerActivity.this, GarminUsbLinkServerActivity.this);
            coreService.startAccessoryTransport();
            coreService.startMockLocationService();
            coreService.startBluetoothTransport();
            coreService.startBlockChecker();
            coreService.setBlockCheckerEnabled(true);
            coreService.setupBlinkOverlay();
            coreService.issueSessionRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GarminUsbLinkServerApp.logInfo(TAG, "core service disconnected");
            coreService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NoConnectionActivity forwards here again once the legal terms are accepted.
        if (!getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("legal_checked", false)) {
            // The pending flag stays set while the legal screen is in front, and is cleared once
            // this path goes on.
            AppUtils.pending.set(true);
            startActivity(new Intent(this, NoConnectionActivity.class));
            finish();
            return;
        }
        AppUtils.pending.set(false);

        // Registered only after the legal check passes. On that early return usbStateReceiver
        // stays null, so onDestroy skips the unregistering.
        registerReceiversAndObservers();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The accessory in the launching intent comes first; without it the first attached
        // accessory is used.
        UsbAccessory accessory = getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        UsbAccessory[] attached = usbManager.getAccessoryList();
        if (accessory == null && attached != null) {
            accessory = attached[0];
        }
        if (accessory == null) {
            GarminUsbLinkServerApp.logInfo(TAG, "no accessory attached");
            finish();
            return;
        }

        if (usbManager.hasPermission(accessory)) {
            // With permission already given, the accessory is opened at once, with no broadcast
            // round trip.
            onAccessoryAttached(accessory);
        } else {
            // UsbStateReceiver turns the answer into onAccessoryAttached or onAccessoryDetached.
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            usbManager.requestPermission(accessory,
                    PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void registerReceiversAndObservers() {
        usbStateReceiver = new UsbStateReceiver(this);
        // Permission answers, USB and device detach, USB state, leaving car mode and the back-key
        // intent all go to the same UsbStateReceiver.
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction("android.hardware.usb.action.USB_STATE");
        usbFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
        usbFilter.addAction("com.garmin.intent.user_press_back_key");
        // Exported, so broadcasts sent by the system and by other apps are delivered.
        registerReceiver(usbStateReceiver, usbFilter, Context.RECEIVER_EXPORTED);

        // Screen on and off arrive at the handler as messages 1 and 0.
        screenStateReceiver = new ScreenStateReceiver(handler);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, screenFilter, Context.RECEIVER_EXPORTED);

        accelerometerObserver = new AccelerometerObserver(this, handler);
        // The observers post their new values to the handler as messages 201 and 202. Passing
        // false watches only these exact setting URIs.
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, accelerometerObserver);
        userRotationObserver = new UserRotationObserver(this, handler);
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.USER_ROTATION), false, userRotationObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One null check covers all four, since they are registered together.
        if (usbStateReceiver != null) {
            unregisterReceiver(usbStateReceiver);
            unregisterReceiver(screenStateReceiver);
            getContentResolver().unregisterContentObserver(accelerometerObserver);
            getContentResolver().unregisterContentObserver(userRotationObserver);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Stops capture, transports, mock location and the block checker, and finishes the launcher
     * and this activity.
     */
    private void closeSession() {
        GarminUsbLinkServerApp.logInfo(TAG, "closeSession");
        if (coreService != null) {
            // The field is cleared before the parts are stopped. Callbacks and handler messages
            // that arrive during or after teardown then see null and skip the service, and a
            // second call only finishes the activity.
            GarminUsbLinkCoreService service = coreService;
            coreService = null;
            // Capture stops first, the accessory transport is among the last, and the launcher is
            // finished last.
            service.stopCaptureScreen();
            service.stopBlockChecker();
            service.stopMockLocationService();
            service.stopBluetoothTransport();
            service.stopAccessoryTransport();
            service.finishLauncher();
            // The service was also started with startService, so unbinding alone would not stop
            // it.
            stopService(new Intent(this, GarminUsbLinkCoreService.class));
        }
        // Runs even when no service was bound, so every failure path still closes the activity.
        finish();
    }

    /**
     * Posted from transport callbacks so that teardown always runs on the main thread.
     */
    private final Runnable closeSessionTask = new Runnable() {
        @Override
        public void run() {
            closeSession();
        }
    };

    // UsbAccessoryListener

    @Override
    public void onAccessoryAttached(UsbAccessory accessory) {
        // openAccessory returns null when the accessory cannot be opened, and the activity then
        // ends before any service is started.
        accessoryDescriptor = usbManager.openAccessory(accessory);
        if (accessoryDescriptor == null) {
            GarminUsbLinkServerApp.logInfo(TAG, "openAccessory failed: " + accessory);
            finish();
            return;
        }
        Intent service = new Intent(this, GarminUsbLinkCoreService.class);
        // Started so it can outlive this binding, and bound to get the LocalBinder. The binding
        // result is kept for onDestroy.
        startService(service);
        serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onAccessoryDetached(UsbAccessory accessory) {
        GarminUsbLinkServerApp.logInfo(TAG, "accessory refused: " + accessory);
        // A refused permission answer ends the session the same way as a detach.
        closeSession();
    }

    @Override
    public void onAccessoryConnected(UsbAccessory accessory) {
        GarminUsbLinkServerApp.logInfo(TAG, "accessory connected: " + accessory);
    }

    @Override
    public void onAccessoryDisconnected(UsbAccessory accessory) {
        GarminUsbLinkServerApp.logInfo(TAG, "accessory disconnected: " + accessory);
        closeSession();
    }

    // BtConfigHolder.ConnectionListener: the transport calls these on its reader thread.

    @Override
    public void onHandshakeFailed() {
        GarminUsbLinkServerApp.logInfo(TAG, "handshake failed");
        // This runs on the reader thread, so teardown is posted instead of called directly.
        handler.post(closeSessionTask);
    }

    /** Blob C holds the head unit's Bluetooth address as text. */
    @Override
    public void onVideoReady(int width, int height, int dpi, int videoEncoding, int majorVersion,
                             int minorVersion, int reserved, byte[] blobA, byte[] blobB, byte[] blobC) {
        // The text is trimmed before use, so padding around the address is dropped.
        final String address = new String(blobC, StandardCharsets.US_ASCII).trim();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The address is stored in BtConfigHolder before the connection is tried, and it
                // is stored even when no service is bound.
                BtConfigHolder.AddressConfig.address = address;
                if (coreService != null) {
                    coreService.bluetoothConnect(address);
                }
            }
        });
    }

    @Override
    public void onSinkInfoReceived() {
        // Unlike the other callbacks, this runs the launcher start on the calling thread without
        // posting it.
        GarminUsbLinkServerApp.isFirstRun = true;
        if (coreService != null) {
            coreService.startLauncher();
        }
    }

    @Override
    public void onSinkUnavailable() {
        GarminUsbLinkServerApp.logInfo(TAG, "sink unavailable");
    }

    @Override
    public void onSafeMode(final int safeMode, int speed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any nonzero safeMode turns safety mode on. Errors are logged so that they do
                    // not end the main thread.
                    SafetyModeController.getInstance().setSafetyMode(safeMode != 0);
                } catch (Exception e) {
                    GarminUsbLinkServerApp.logInfo(TAG, "setSafetyMode: " + e);
                }
            }
        });
    }

    @Override
    public void onAdbStatus(int status) {
        GarminUsbLinkServerApp.logInfo(TAG, "adb status: " + status);
    }

    @Override
    public void onHidTest(int x, int y) {
        GarminUsbLinkServerApp.logInfo(TAG, "hid test: " + x + "," + y);
    }

    /** Capture is running: the blink overlay keeps the screen, and so the frames, changing. */
    @Override
    public void onFirstFrameSent() {
        AppUtils.enableBlinking();
    }

    /** With auto-rotate on the screen's own orientation, else the rotation the user fixed. */
    @Override
    public int getOrientation() {
        // accelerometerRotation starts at 1, so until the first observer report the current
        // configuration decides. With auto-rotate off, ROTATION_90 gives landscape and
        // ROTATION_180 gives portrait.
        if (accelerometerRotation != 0) {
            return getResources().getConfiguration().orientation;
        }
        return (userRotation == Surface.ROTATION_90 || userRotation == Surface.ROTATION_270)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onConnectionReady() {
        GarminUsbLinkServerApp.logInfo(TAG, "Bluetooth connection ready");
    }

    @Override
    public void onConnectionLost() {
        GarminUsbLinkServerApp.logInfo(TAG, "Bluetooth connection lost");
    }

    // BtConfigHolder.StatusListener

    @Override
    public void onError(int code) {
        GarminUsbLinkServerApp.logInfo(TAG, "link error: " + code);
        // A link error ends the session on the main thread, the same way a failed handshake does.
        handler.post(closeSessionTask);
    }
}
