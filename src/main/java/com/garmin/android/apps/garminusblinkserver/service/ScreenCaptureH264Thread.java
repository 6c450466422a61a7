/*
 * Mirrors the projected screen into a hardware video encoder and streams what it produces. run()
 * builds an encoder for the chosen MIME type and takes its input surface. An auto-mirroring
 * virtual display then draws into that surface, and every encoded buffer goes to the listener. The
 * loop runs on this thread until stopCapture(), called from another thread, clears the shared
 * running flag. The thread then releases the display, the encoder and the surface itself.
 */
package com.garmin.android.apps.garminusblinkserver.service;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.garmin.android.apps.garminusblinkserver.GarminUsbLinkServerApp;
import com.garmin.android.apps.garminusblinkserver.UsbDataListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Mirrors the screen: a virtual display on the projection draws into the input surface of an
 * encoder, and each encoded buffer is handed to the listener until stopCapture() is called.
 */
public class ScreenCaptureH264Thread extends Thread {

    private static final String TAG = ScreenCaptureH264Thread.class.getSimpleName();
    /** How long one dequeue waits for an encoded buffer, in microseconds. */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final int dpi;
    private final int videoEncoding;
    private final int bitRate;
    private final int frameRate;
    private final int iFrameInterval;
    private final WeakReference<MediaProjection> projectionRef;
    private final UsbDataListener listener;
    /**
     * Volatile because stopCapture() writes it from another thread while run() polls it; without
     * that the loop might never see the change.
     */
    private volatile boolean running = true;

    /**
     * @param videoEncoding index into GarminUsbLinkServerApp.supportedVideoMimeTypes
     * @param listener      receives every encoded buffer
     */
    public ScreenCaptureH264Thread(int width, int height, int dpi, int videoEncoding, int bitRate,
                                   int frameRate, int iFrameInterval,
                                   WeakReference<MediaProjection> projectionRef,
                                   UsbDataListener listener) {
        super(TAG);
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.videoEncoding = videoEncoding;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.projectionRef = projectionRef;
        this.listener = listener;
    }

    /** Ends the encode loop; the thread then releases what it made. */
    public void stopCapture() {
        running = false;
    }

    @Override
    public void run() {
        // videoEncoding must be a valid index into the app's MIME type table; an out-of-range
        // value throws here, before anything has been created.
        String mimeType = GarminUsbLinkServerApp.supportedVideoMimeTypes[videoEncoding];
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // The surface color format makes the encoder take frames from an input surface instead of
        // from byte buffers the code would have to fill.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        MediaCodec encoder;
        try {
            encoder = MediaCodec.createEncoderByType(mimeType);
        } catch (IOException e) {
            // With no encoder for the type the thread ends at once, having created nothing that
            // needs releasing.
            GarminUsbLinkServerApp.logInfo(TAG, "no encoder for " + mimeType);
            return;
        }
        // MediaCodec needs configure, then createInputSurface, then start, in that order; the
        // input surface can only be made between configure and start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        encoder.start();
        // The display is made only after the encoder has started, so every frame drawn into the
        // surface is taken up; AUTO_MIRROR makes it show the phone's own screen content.
        VirtualDisplay display = projectionRef.get().createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        GarminUsbLinkServerApp.logInfo(TAG, "capture started " + width + "x" + height);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            // Negative results (a timeout, or a format or buffer change notice) are skipped, and
            // the loop simply polls again.
            if (index >= 0) {
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                // Position and limit are narrowed to the reported offset and size, so the listener
                // sees only the encoded bytes; for example, offset 0 and size 1200 give a
                // 1200-byte window.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                listener.onDataReceived(buffer);
                // The buffer returns to the codec as soon as the listener returns, so the listener
                // must send or copy the bytes before returning and must not keep the buffer.
                encoder.releaseOutputBuffer(index, false);
            }
        }

        // Released in this order: the display first, so nothing draws into the surface any more,
        // then the encoder, then its input surface.
        if (display != null) {
            display.release();
        }
        encoder.stop();
        encoder.release();
        surface.release();
        GarminUsbLinkServerApp.logInfo(TAG, "capture stopped");
    }
}
