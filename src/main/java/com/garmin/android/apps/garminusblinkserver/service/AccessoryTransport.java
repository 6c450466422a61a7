/*
 * Connects a USB accessory file descriptor to a session message protocol. The constructor wraps
 * the descriptor in the inner stream transport and writes a four-byte header. It then starts the
 * transport, registers it as channel 2, and schedules a timer task that sends an alive update
 * every second. dispatchMessage decodes incoming payloads and passes them to the weakly held
 * connection listener, and video readiness also goes to the Handler. Encoded frames arrive through
 * frameCallback, which also sends an orientation report when needed. stopSession cancels the timer
 * before it sends the terminate message and closes the accessory.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import lib.usblink.core.protocol.session.channel.BtConfigHolder;
import lib.usblink.core.protocol.session.channel.BtConfigHolder.AddressConfig;
import lib.usblink.core.protocol.session.channel.BtConfigHolder.ConnectionListener;
import lib.usblink.core.protocol.session.channel.BtConfigHolder.DeviceInfo;
import lib.usblink.core.protocol.session.channel.BtConfigHolder.StatusListener;
import lib.usblink.core.protocol.session.channel.BtConfigHolder.VideoReadyLimits;
import lib.usblink.core.protocol.session.channel.MessageChannel;
import lib.usblink.core.protocol.session.channel.MessageService;

import shared.core.app.context.util.AppContextProvider;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.UsbDataListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class AccessoryTransport extends MessageService
{
    private static String logTag = AccessoryTransport.class.getSimpleName();

    // Last orientation reported to the display sink; -1 until the first report.
    private int lastOrientation = -1;

    /**
     * True until the first frame is forwarded, so onFirstFrameSent fires once per session; reset
     * sets it back to true.
     */
    private boolean firstFramePending = true;

    /**
     * Forces an orientation report on the next frame even when the orientation is unchanged; it is
     * cleared when both report attempts fail, so the next frame tries again.
     */
    private boolean orientationReported = false;

    /**
     * Both listeners are held weakly, so every use re-reads get() and checks it for null; once a
     * listener is collected, its callbacks are simply skipped.
     */
    private WeakReference<ConnectionListener> sessionListener;

    private WeakReference<StatusListener> errorListener;

    /**
     * Supplies the width, height, dpi, encoding and version fields written into outgoing device
     * info and device report messages.
     */
    private DeviceInfo deviceInfo;

    private ParcelFileDescriptor accessory;

    private ParcelStreamTransport transport;

    private Handler handler;

    /**
     * Created once in the constructor and nulled by stopSession, which also cancels the task.
     */
    private Timer timer;
    private AliveUpdateTask aliveTask;

    AccessoryTransport(ParcelFileDescriptor descriptor, Handler h, DeviceInfo info,
                       WeakReference<ConnectionListener> sessionCallbackListener,
                       WeakReference<StatusListener> sessionErrorCallbackListener) {

        sessionListener = sessionCallbackListener;
        errorListener = sessionErrorCallbackListener;
        deviceInfo = info;

        accessory = descriptor;
        transport = new ParcelStreamTransport(descriptor);

        GarminUsbLinkServerApp.logMessage("TAG-## send Garmin Shaking Header!");
        // The header is written straight to the output stream before transport.start(), so it
        // precedes any framed message; a failure only notifies the listener, and construction
        // continues.
        if (sendUsbLinkHeader() != 0) {
            GarminUsbLinkServerApp.logDebug(logTag, "send Garmin Shaking Header failed, error, notify user to replug USB!");
            if (null != sessionListener.get()) {
                sessionListener.get().onHandshakeFailed();
            }
        }

        transport.start();
        registerChannel(2, transport);
        this.handler = h;

        if (timer == null) {
            timer = new Timer();
        }

        if (aliveTask == null) {
            aliveTask = new AliveUpdateTask();
            // A zero initial delay sends the first alive update at once, then one every 1000 ms on
            // the timer's own thread.
            timer.schedule(aliveTask, 0, 1000);
        }
    }

    /* (non-Javadoc)
     * @see lib.usblink.core.protocol.session.channel.MessageService#dispatchMessage(int, int, java.nio.ByteBuffer)
     */
    @Override
    public void dispatchMessage(int bufferId, int messageId, ByteBuffer data) {

        /*
         * switch over the type of message response received and handle
         */
        switch (messageId) {
            // Each handler checks the remaining byte count itself; message ids not listed here
            // fall out of the switch and are dropped.
            case 1: // USBLINK_SESSION_VIDEO_READY
                GarminUsbLinkServerApp.logMessage("Received USBLINK_SESSION_VIDEO_READY");
                handleVideoReady(data);
                break;

            case 2: // USBLINK_SESSION_VIDEO_NOT_READY
                GarminUsbLinkServerApp.logMessage("Received USBLINK_SESSION_VIDEO_NOT_READY");
                handleSinkUnavailable();
                break;

            // Only the arrival time is recorded in the app-wide startTimeMillis; outgoing alive
            // updates come from the timer, not from this reply.
            case 6: // USBLINK_SESSION_ALIVE_UPDATE
                GarminUsbLinkServerApp.logInfo(logTag, "Received USBLINK_SESSION_ALIVE_UPDATE response from HU");
                GarminUsbLinkServerApp.startTimeMillis = System.currentTimeMillis();
                break;
            case 11:
                handleClientAdbStatus(data);
                break;

            case 8:
                handleClientHidTest(data);
                break;

            case 9:
                handleClientSafeMode(data);
                break;
        }
    }


    /**
     * Sends video ready message to
     * the handler.
     *
     * @param sinkWidth               the sink width
     * @param sinkHeight              the sink height
     * @param sinkDpi                 the sink dpi
     * @param sinkVideoEncoding       the sink video encoding
     * @param sinkServerMajorVer      the sink server major ver
     * @param sinkServerMinorVer the sink server minor ver
     */
    private void sendVideoReadyMessage(int sinkWidth, int sinkHeight,
                                       int sinkDpi, int sinkVideoEncoding, int sinkServerMajorVer,
                                       int sinkServerMinorVer) {


        // Width, height and dpi all zero means no sink, and the Handler gets message 2 instead of
        // a bundle. Example: (0,0,0) sends an empty message 2, while (0,0,160) still sends a
        // bundle with what 1; handleSinkUnavailable passes zeros to get the first case.
        if (sinkWidth == 0 && sinkHeight == 0 && sinkDpi == 0) {
            handler.sendEmptyMessage(2/*SINK_UNAVAILABLE*/);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 1;/*VIDEO_READY*/

            Bundle b = new Bundle();
            b.putInt("sinkwidth", sinkWidth);
            b.putInt("sinkheight", sinkHeight);
            b.putInt("sinkdpi", sinkDpi);
            b.putInt("sinkvideoencoding", sinkVideoEncoding);
            b.putInt("sinkservermajorver", sinkServerMajorVer);
            b.putInt("sinkserverminorver", sinkServerMinorVer);

            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Called in order to notify the display sink of termination of current
     * USBLink session.
     * @return true, if successful
     */
    private boolean sendSessionTerminate() {

        // clear on a fresh buffer leaves position 0 and limit at capacity, so the whole
        // zero-filled MESSAGE_SIZE buffer goes out as message 4.
        ByteBuffer payload = ByteBuffer.allocate(BtConfigHolder.MESSAGE_SIZE);
        payload.clear();

        GarminUsbLinkServerApp.logInfo(logTag, "Sending USBLINK_SESSION_TERMINATE.");
        return getChannel().sendMessage(1, 4, payload);
    }

    /**
     * Closes open accessory.
     */
    private void closeAccessory() {

        // A failed terminate send is reported but does not stop the close; the transport is
        // stopped and the descriptor closed either way.
        if (!sendSessionTerminate() && errorListener.get() != null) {
            errorListener.get().onError(1);
        }

        transport.stop();
        try {
            if (accessory != null) {
                accessory.close();
                // Nulling the descriptor makes a later call skip the close.
                accessory = null;
            }
        } catch (Exception e) {
            GarminUsbLinkServerApp.logInfo(logTag, "closeAccessory exception!!" + e.getStackTrace());

            if (errorListener.get() != null) {
                errorListener.get().onError(1);
            }
        }


    }

    private void handleClientAdbStatus(ByteBuffer data) {
        final int kDataSize = 4;

        // Needs one int; shorter payloads are dropped silently, and any bytes past the first int
        // are ignored.
        if (data.remaining() < kDataSize) {
            return;
        }

        int status = data.getInt();
        GarminUsbLinkServerApp.logMessage("handleClientAdbStatus!! status=" + status);

        if (sessionListener.get() != null) {
            sessionListener.get().onAdbStatus(status);
        }
    }


    /**
     * Exposed both as a public field and through getFrameCallback; the frame source calls
     * onDataReceived once per encoded buffer.
     */
    public UsbDataListener frameCallback = new UsbDataListener() {

        @Override
        public void onFrameReceived(int width, int height, boolean isLandscape) {
            GarminUsbLinkServerApp.logMessage("onUsbVideoOrientationChange,isLandscape" + isLandscape);

        }

        @Override
        public void onDataReceived(final ByteBuffer buffer) {
            GarminUsbLinkServerApp.logInfo(logTag, "AccessoryTransportThread FRAMEBUFFER_UPDATE!!!");

            // Each frame goes out as message 2 on buffer 1; a failed send is reported, but the
            // orientation and first-frame steps still run.
            if (!getChannel().sendMessage(1, 2, buffer)) {
                if (errorListener.get() != null) {
                    errorListener.get().onError(1);
                }
            }

            if (sessionListener.get() != null) {
                int orientation = sessionListener.get().getOrientation();

                // Example: orientation 1 on every frame is reported once; a change to 2 is
                // reported again. lastOrientation is set before sending, so after a failed pair
                // only the cleared flag makes the next frame retry.
                if (lastOrientation != orientation || !orientationReported) {
                    lastOrientation = orientation;
                    // one retry before giving up on the report
                    if (!sendDeviceReport(buffer, orientation)) {
                        if (!sendDeviceReport(buffer, orientation)) {
                            GarminUsbLinkServerApp.logDebug(logTag,
                                    "Sent Report Device Orientation Failed: " + orientation);
                            orientationReported = false;
                            // The early return also skips the first-frame notification for this
                            // frame.
                            return;
                        }
                    }
                    orientationReported = true;
                    GarminUsbLinkServerApp.logDebug(logTag,
                            "Report Device Orientation: " + orientation);
                }
            }

            // Fires on the first frame that gets past the orientation step, then never again until
            // reset.
            if (firstFramePending && sessionListener.get() != null) {
                sessionListener.get().onFirstFrameSent();
                firstFramePending = false;
            }
        }
    };

    private void handleVideoReady(ByteBuffer data) {
        final int kDataSize = BtConfigHolder.MESSAGE_SIZE;

        // Payloads shorter than MESSAGE_SIZE are logged and dropped before any field is read.
        if (data.remaining() < kDataSize) {
            GarminUsbLinkServerApp.logMessage("Receive invalid USBLINK_SESSION_VIDEO_READY message: left:" + data.remaining() +
                    " vs " + kDataSize);
            return;
        }

        // Fields are read in fixed wire order with the buffer's byte order: seven ints, then blobs
        // A, B and C byte by byte.
        int sinkWidth = data.getInt();
        int sinkHeight = data.getInt();
        int sinkDpi = data.getInt();
        int sinkVideoEncoding = data.getInt();
        int sinkServerMajorVer = data.getInt();//server version
        int sinkServerMinorVer = data.getInt();
        int reserved = data.getInt();

        byte[] inCsdA = new byte[VideoReadyLimits.BLOB_A_SIZE];
        byte[] inCsdB = new byte[VideoReadyLimits.BLOB_B_SIZE];
        byte[] inCsdC = new byte[AddressConfig.BLOB_C_SIZE];

        for (int i = 0; i < VideoReadyLimits.BLOB_A_SIZE; i++)
            inCsdA[i] = data.get();

        for (int i = 0; i < VideoReadyLimits.BLOB_B_SIZE; i++)
            inCsdB[i] = data.get();

        for (int i = 0; i < AddressConfig.BLOB_C_SIZE; i++)
            inCsdC[i] = data.get();

        // The sink's version pair is applied to the app-wide override size before the listener
        // hears of readiness.
        GarminUsbLinkServerApp.setOverrideSize(sinkServerMajorVer, sinkServerMinorVer);
        if (sessionListener.get() != null) {
            sessionListener.get().onVideoReady(sinkWidth, sinkHeight,
                    sinkDpi, sinkVideoEncoding, sinkServerMajorVer,
                    sinkServerMinorVer, reserved,
                    inCsdA, inCsdB, inCsdC);
        }

        // The Handler is told after the listener; a sink reporting zero width, height and dpi
        // becomes message 2 inside sendVideoReadyMessage.
        sendVideoReadyMessage(sinkWidth, sinkHeight,
                sinkDpi, sinkVideoEncoding, GarminUsbLinkServerApp.getOrientationPortrait(),
                GarminUsbLinkServerApp.getOrientationLandscape());

    }

    private void handleClientHidTest(ByteBuffer data) {
        final int kDataSize = 8;

        if (data.remaining() < kDataSize) {
            return;
        }

        // Two ints, x then y, are read in that order.
        int x = data.getInt();
        int y = data.getInt();
        GarminUsbLinkServerApp.logMessage("handleClientHidTest!!! x=" + x + ",y=" + y);

        if (sessionListener.get() != null) {
            sessionListener.get().onHidTest(x, y);
        }
    }

    private void handleSinkUnavailable() {
        GarminUsbLinkServerApp.logMessage("Accessory display sink not available.");
        // Broadcasts the finish action through the app-wide context, then posts zeros so that
        // sendVideoReadyMessage sends message 2 to the Handler.
        Intent intent = new Intent("action.finish.launcher");
        AppContextProvider.getContext().sendBroadcast(intent);

        sendVideoReadyMessage(0, 0, 0, 0, GarminUsbLinkServerApp.getOrientationPortrait(),
                GarminUsbLinkServerApp.getOrientationLandscape());
        if (sessionListener.get() != null) {
            sessionListener.get().onSinkUnavailable();
        }
    }

    private void handleClientSafeMode(ByteBuffer data) {
        final int kDataSize = 8;

        if (data.remaining() < kDataSize) {
            return;
        }

        // Two ints are read in wire order: the safe-mode value first, then speed.
        int safe_mode = data.getInt();
        int speed = data.getInt();
        GarminUsbLinkServerApp.logMessage("handleClientSafeMode!! safe=" + safe_mode + ",speed=" + speed);

        if (sessionListener.get() != null) {
            sessionListener.get().onSafeMode(safe_mode, speed);
        }
    }


    /* (non-Javadoc)
     * @see lib.usblink.core.protocol.session.channel.MessageService#reset()
     */
    @Override
    public void reset() {
        super.reset();
        // The orientation state is kept across reset; only the first-frame notification is
        // re-armed.
        firstFramePending = true;
    }

    public UsbDataListener getFrameCallback() {
        return frameCallback;
    }

    /**
     * Report device info to display sink.
     *
     * @param frame       the frame
     * @param orientation the orientation
     */
    private boolean sendDeviceReport(ByteBuffer frame, int orientation) {
        // Width, height and orientation are written and the buffer flipped, so only those 12 bytes
        // go out as message 3. Orientation is re-read from the listener, or is landscape if the
        // listener has been collected.
        int length = BtConfigHolder.MESSAGE_SIZE;
        ByteBuffer output = ByteBuffer.allocate(length);
        output.clear();
        output.putInt(deviceInfo.width);
        output.putInt(deviceInfo.height);
        if (sessionListener.get() != null) {
            output.putInt(sessionListener.get().getOrientation());
        } else {
            output.putInt(Configuration.ORIENTATION_LANDSCAPE);
        }
        output.flip();
        GarminUsbLinkServerApp.logInfo(logTag, "Sending USBLINK_DEVICE_REPORT.");
        return getChannel().sendMessage(1, 3, output);
    }

    public void sendAliveUpdate() {
        int length = BtConfigHolder.MESSAGE_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.clear();
        // flip right after clear sets the limit to 0, so message 5 is sent with an empty payload
        // and its send result is ignored.
        buffer.flip();

        GarminUsbLinkServerApp.logInfo(logTag, "Sending USBLINK_SESSION_ALIVE_UPDATE.");
        getChannel().sendMessage(1, 5, buffer);
    }


    public void sendDeviceInfo() {
        int length = BtConfigHolder.MESSAGE_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.clear();
        // Seven ints, 28 bytes after flip, go out as message 1: dimensions, dpi, encoding, both
        // versions and the app's counterR.
        buffer.putInt(deviceInfo.width);
        buffer.putInt(deviceInfo.height);
        buffer.putInt(deviceInfo.dpi);
        buffer.putInt(deviceInfo.videoEncoding);
        buffer.putInt(deviceInfo.majorVersion);
        buffer.putInt(deviceInfo.minorVersion);
        buffer.putInt(GarminUsbLinkServerApp.counterR);
        buffer.flip();
        getChannel().sendMessage(1, 1, buffer);
    }

    public int sendUsbLinkHeader() {
        try {
            // Written outside message framing; returns 0 on success and -1 on any exception, which
            // the constructor checks.
            transport.write("USBL".getBytes("ISO-8859-1"), 0, 4);
        } catch (Exception e) {
            GarminUsbLinkServerApp.logMessage("TAG - ### Send UsbLink Header - failed with iso-codec");
            e.printStackTrace();
            return -1;
        }
        GarminUsbLinkServerApp.logMessage("TAG, -### Send UsbLink Header");

        return 0;
    }


    public boolean sendUseAdbRequest(int reqState) {

        ByteBuffer payload = ByteBuffer.allocate(BtConfigHolder.MESSAGE_SIZE);
        payload.clear();
        // One int payload, sent as message 8; the send result is returned to the caller.
        payload.putInt(reqState);
        payload.flip();

        GarminUsbLinkServerApp.logMessage("Sending useAdb Request.");
        return getChannel().sendMessage(1, 8, payload);
    }

    void stopSession() {

        // Timer.cancel does not interrupt a task already running, so an alive update may still be
        // in progress when closeAccessory begins.
        if (aliveTask != null)
            aliveTask.cancel();//cancel current

        if (timer != null)//call cancel, current task will be killed.
        {
            timer.cancel();//cancel current timer
            timer.purge();
            timer = null;
            aliveTask = null;
        }
        closeAccessory();
    }

    public boolean reportMobileScreenState(int state) {
        int length = BtConfigHolder.MESSAGE_SIZE;
        ByteBuffer output = ByteBuffer.allocate(length);
        output.clear();
        // One int payload, sent as message 16.
        output.putInt(state);
        output.flip();

        GarminUsbLinkServerApp.logInfo(logTag, "reportMobileScreenState");
        return getChannel().sendMessage(1, 16, output);
    }

    public boolean sendSafetyMaskState(boolean blocked, boolean showTimeout) {
        int length = BtConfigHolder.MESSAGE_SIZE;
        ByteBuffer output = ByteBuffer.allocate(length);
        output.clear();
        // The booleans are encoded as ints 1 or 0, blocked first, and sent as message 17.
        output.putInt(blocked ? 1 : 0);
        output.putInt(showTimeout ? 1 : 0);
        output.flip();

        GarminUsbLinkServerApp.logInfo(logTag, "sendSafetyMaskState");
        return getChannel().sendMessage(1, 17, output);
    }

    /**
     * Adapts the descriptor's input and output streams to MessageChannel; both streams are built
     * on the same file descriptor the outer class also holds.
     */
    class ParcelStreamTransport extends MessageChannel {
        private ParcelFileDescriptor descriptor;

        private FileInputStream input;

        private FileOutputStream output;

        /**
         * Constructor
         */
        public ParcelStreamTransport(ParcelFileDescriptor descriptor) {
            super(16384);
            this.descriptor = descriptor;
            input = new FileInputStream(descriptor.getFileDescriptor());
            output = new FileOutputStream(descriptor.getFileDescriptor());
        }

        /* (non-Javadoc)
         * @see lib.usblink.core.protocol.session.channel.MessageChannel#closeStreams()
         */
        @Override
        protected void closeStreams() {
            try {
                descriptor.close();
                input.close();
                output.close();
            } catch (IOException e) {
                // An IOException from any close skips the closes after it and is reported to the
                // error listener.
                if (errorListener.get() != null) {
                    errorListener.get().onError(1);
                }
            }

            // With the fields null, later read and write calls report an error and throw
            // IOException instead of using the closed descriptor.
            descriptor = null;
            input = null;
            output = null;
        }

        /* (non-Javadoc)
         * @see lib.usblink.core.protocol.session.channel.MessageChannel#read(byte[], int, int)
         */
        @Override
        protected int read(byte[] buffer, int offset, int length) throws IOException {
            if (input == null) {
                if (errorListener.get() != null) {
                    errorListener.get().onError(1);
                }
                throw new IOException("Stream was closed.");
            }
            // Returns the count from FileInputStream.read, which blocks until data arrives and
            // gives -1 at end of stream.
            return input.read(buffer, offset, length);
        }

        /* (non-Javadoc)
         * @see lib.usblink.core.protocol.session.channel.MessageChannel#write(byte[], int, int)
         */
        @Override
        protected void write(byte[] buffer, int offset, int length) throws IOException {
            if (output == null) {
                if (errorListener.get() != null) {
                    errorListener.get().onError(1);
                }
                throw new IOException("Stream was closed, and call onError");
            }

            try {
                // Any exception from the write, not only IOException, is reported to the error
                // listener and rethrown as IOException.
                output.write(buffer, offset, length);
            } catch (Exception e) {
                if (errorListener.get() != null) {
                    errorListener.get().onError(1);
                }
                throw new IOException("ioWrite failed, and call onError");
            }

        }
    }

    /**
     * run executes on the Timer thread, so sendAliveUpdate is called from there rather than from
     * the Handler's thread.
     */
    private class AliveUpdateTask extends TimerTask {
        @Override
        public void run() {
            GarminUsbLinkServerApp.logInfo(logTag, "send alive update to client");
            sendAliveUpdate();
        }
    }
}
