/*
 * Turns broadcasts into UsbAccessoryListener calls. The back-key action, car-mode exit and USB
 * device detach each report a disconnect with no accessory. USB_STATE reports a disconnect only on
 * a connected-to-disconnected edge. Every other action reads the accessory extra and reports
 * connect, detach, permission grant or permission denial.
 */
package com.garmin.android.apps.garminusblinkserver.receiver;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.UsbAccessoryListener;

public class UsbStateReceiver extends BroadcastReceiver {

    private static final String tag = UsbStateReceiver.class.getSimpleName();
    /**
     * Last USB_STATE connected value; starting false means an initial disconnected state reports
     * nothing.
     */
    private boolean connected = false;
    private UsbAccessoryListener controller;

    public UsbStateReceiver(UsbAccessoryListener controller) {
            this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.garmin.intent.user_press_back_key") || action.equals(UiModeManager.ACTION_EXIT_CAR_MODE)) {
                    GarminUsbLinkServerApp.logDebug(tag, "===> user press back key exit");
                    controller.onAccessoryDisconnected(null);
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    GarminUsbLinkServerApp.logDebug(tag, "power disconnected");
                    controller.onAccessoryDisconnected(null);
            } else {
                    if (action.equals("android.hardware.usb.action.USB_STATE")) {
                            // Example: true then false gives one disconnect; false then false
                            // gives none.
                            boolean connected = intent.getExtras().getBoolean("connected");

                            if (!connected && this.connected) {
                                    GarminUsbLinkServerApp.logDebug(tag, "usb state usb not connected");
                                controller.onAccessoryDisconnected(null);
                            }

                            this.connected = connected;
                    } else {
                            try {
                                    // Waits 100 ms on the receiver thread before reading the
                                    // accessory extra.
                                    Thread.sleep(100L);
                            } catch (Exception e) {
                                    e.printStackTrace();
                            }

                            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                            GarminUsbLinkServerApp.logMessage("Accessory:" + accessory);
                            if (accessory != null) {
                                    if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                                            GarminUsbLinkServerApp.logDebug(tag, "===> attached:" + accessory);

                                            controller.onAccessoryConnected(accessory);
                                    } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                                            GarminUsbLinkServerApp.logDebug(tag, "===> detached:" + accessory);

                                            controller.onAccessoryDisconnected(accessory);
                                    } else if (action.equals("com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION")) {
                                            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                                            if (granted) {
                                                    GarminUsbLinkServerApp.logDebug(tag, "===> granted " + accessory);

                                                    controller.onAccessoryAttached(accessory);
                                            } else {
                                                    GarminUsbLinkServerApp.logDebug(tag, "===> denied " + accessory);

                                                    controller.onAccessoryDetached(accessory);

                                                    GarminUsbLinkServerApp.logDebug(tag, "Accessory permission denied: " + accessory);
                                            }
                                    }
                            } else if (accessory == null) {
                                    controller.onAccessoryConnected(null);
                            }
                    }
            }
    }
}
