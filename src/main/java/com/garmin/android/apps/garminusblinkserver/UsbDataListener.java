/*
 * Callbacks for incoming USB data packets and received frame dimensions.
 */
package com.garmin.android.apps.garminusblinkserver;

import java.nio.ByteBuffer;

public interface UsbDataListener {
	void onDataReceived(ByteBuffer packet);
	void onFrameReceived(int frameWidth, int frameHeight, boolean isFrameWorthIt);
}
