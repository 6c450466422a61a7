/*
 * Callbacks for a USB accessory being attached, detached, connected or disconnected, each
 * receiving that accessory.
 */
package com.garmin.android.apps.garminusblinkserver;

import android.hardware.usb.UsbAccessory;

public interface UsbAccessoryListener {
	void onAccessoryAttached(UsbAccessory accessory);
	void onAccessoryDetached(UsbAccessory accessory);
	void onAccessoryConnected(UsbAccessory accessory);
	void onAccessoryDisconnected(UsbAccessory accessory);
}
