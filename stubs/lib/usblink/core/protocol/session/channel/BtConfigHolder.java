/*
 * Stand-in for the maker's link protocol library (not served by any registry): the session's
 * sizes, the phone's device info, the head unit's Bluetooth address and the session callbacks.
 */
package lib.usblink.core.protocol.session.channel;

public class BtConfigHolder {
    /** VIDEO_READY: seven ints, then blobs A, B and C; also the size of every outgoing buffer. */
    public static final int MESSAGE_SIZE = 7 * 4 + VideoReadyLimits.BLOB_A_SIZE
            + VideoReadyLimits.BLOB_B_SIZE + AddressConfig.BLOB_C_SIZE;

    /** Sizes of the two codec blobs in VIDEO_READY. */
    public static class VideoReadyLimits {
        public static final int BLOB_A_SIZE = 32;
        public static final int BLOB_B_SIZE = 32;
    }

    /** The head unit's Bluetooth address, carried in blob C as text ("00:11:22:AA:BB:CC"). */
    public static class AddressConfig {
        public static final int BLOB_C_SIZE = 18;
        public static final String unsetAddress = "00:00:00:00:00:00";
        public static String address = unsetAddress;
    }

    /** What the phone tells the head unit about its screen and link version. */
    public static class DeviceInfo {
        public int width;
        public int height;
        public int dpi;
        public int videoEncoding;
        public int majorVersion;
        public int minorVersion;

        public DeviceInfo(int width, int height, int dpi, int videoEncoding, int majorVersion,
                          int minorVersion) {
            this.width = width;
            this.height = height;
            this.dpi = dpi;
            this.videoEncoding = videoEncoding;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }

    /** Session events from the head unit and the Bluetooth link. */
    public interface ConnectionListener {
        void onHandshakeFailed();

        void onVideoReady(int width, int height, int dpi, int videoEncoding, int majorVersion,
                          int minorVersion, int reserved, byte[] blobA, byte[] blobB, byte[] blobC);

        void onSinkInfoReceived();

        void onSinkUnavailable();

        void onSafeMode(int safeMode, int speed);

        void onAdbStatus(int status);

        void onHidTest(int x, int y);

        void onFirstFrameSent();

        int getOrientation();

        void onConnectionReady();

        void onConnectionLost();
    }

    /** Errors of the link. */
    public interface StatusListener {
        void onError(int code);
    }
}
