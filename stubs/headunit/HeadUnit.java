/*
 * Stand-in for the car's head unit, a device that is not rebuilt here. It holds one end of a
 * real socket pair whose other end the app gets as its USB accessory descriptor, reads the
 * "USBL" header and speaks the link protocol through the same MessageChannel the app uses.
 * Opening the phone's end as a FileDescriptor needs the JVM option
 * --add-opens java.base/sun.nio.ch=ALL-UNNAMED (set in the pom's surefire argLine).
 */
package headunit;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lib.usblink.core.protocol.session.channel.BtConfigHolder;
import lib.usblink.core.protocol.session.channel.MessageChannel;
import lib.usblink.core.protocol.session.channel.MessageService;

public class HeadUnit {
    /** Service ids: the phone's session messages, the head unit's session messages, BT, GPS. */
    public static final int SESSION = 1;
    public static final int SESSION_TO_PHONE = 2;
    public static final int BLUETOOTH = 5;
    public static final int GPS = 6;

    /** One message the head unit received. */
    public static class Received {
        public final int service;
        public final int message;
        public final ByteBuffer payload;

        Received(int service, int message, ByteBuffer payload) {
            this.service = service;
            this.message = message;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "service " + service + " message " + message + " (" + payload.remaining() + " bytes)";
        }
    }

    private final SocketChannel phoneSide;
    private final SocketChannel ownSide;
    private final ParcelFileDescriptor phoneEnd;
    private final Link link = new Link();
    private final List<Received> received = new ArrayList<>();
    private String header;

    public HeadUnit() throws Exception {
        Path path = Files.createTempDirectory("headunit").resolve("link");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        phoneSide = SocketChannel.open(UnixDomainSocketAddress.of(path));
        ownSide = server.accept();
        server.close();
        Files.delete(path);
        FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl")
                .getMethod("getFD").invoke(phoneSide);
        phoneEnd = new ParcelFileDescriptor(fd);

        Recorder recorder = new Recorder();
        recorder.registerChannel(SESSION, link);
        new Recorder().registerChannel(BLUETOOTH, link);
        new Recorder().registerChannel(GPS, link);
        link.start();
    }

    /** The descriptor the app opens as its accessory. */
    public ParcelFileDescriptor phoneEnd() {
        return phoneEnd;
    }

    public synchronized String header() {
        return header;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The first received message of that service and id, waiting up to timeoutMillis. */
    public synchronized Received await(int service, int message, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Received r : received) {
                if (r.service == service && r.message == message) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Sends one message through the link as it is. */
    public void send(int service, int message, ByteBuffer payload) {
        link.sendMessage(service, message, payload);
    }

    /** VIDEO_READY: seven ints, codec blobs A and B left empty, blob C the Bluetooth address. */
    public void sendVideoReady(int width, int height, int dpi, int encoding, String btAddress) {
        ByteBuffer payload = ByteBuffer.allocate(BtConfigHolder.MESSAGE_SIZE);
        payload.putInt(width).putInt(height).putInt(dpi).putInt(encoding).putInt(1).putInt(0).putInt(0);
        payload.position(payload.position() + BtConfigHolder.VideoReadyLimits.BLOB_A_SIZE
                + BtConfigHolder.VideoReadyLimits.BLOB_B_SIZE);
        payload.put(btAddress.getBytes(StandardCharsets.US_ASCII));
        payload.rewind();
        link.sendMessage(SESSION_TO_PHONE, 1, payload);
    }

    public void sendVideoNotReady() {
        link.sendMessage(SESSION_TO_PHONE, 2, null);
    }

    public void sendSafeMode(int safeMode, int speed) {
        link.sendMessage(SESSION_TO_PHONE, 9, ints(safeMode, speed));
    }

    /** Mock location status: 2 turns the phone's test GPS provider on. */
    public void sendGpsStatus(int status) {
        link.sendMessage(GPS, 2, ints(status));
    }

    /** Service response: 5 marks the GPS service ready. */
    public void sendGpsServiceResponse(int response) {
        link.sendMessage(GPS, 4, ints(response));
    }

    public void sendLocation(double lat, double lon, float accuracy, double altitude, float bearing,
                             float speed) {
        ByteBuffer payload = ByteBuffer.allocate(52);
        payload.putDouble(lat).putDouble(lon).putFloat(accuracy).putDouble(altitude).putFloat(bearing)
                .putLong(System.currentTimeMillis()).putFloat(speed).putLong(0);
        payload.flip();
        link.sendMessage(GPS, 1, payload);
    }

    /** Which phone the head unit's hands-free (3) or A2DP (4) profile keeps: "none" or a name. */
    public void sendBluetoothHold(int profileMessage, String phoneName) {
        link.sendMessage(BLUETOOTH, profileMessage,
                ByteBuffer.wrap((phoneName + "\r\n").getBytes(StandardCharsets.UTF_8)));
    }

    /** Unplugs: the phone's reader sees the stream end. */
    public void close() {
        link.stop();
    }

    private static ByteBuffer ints(int... values) {
        ByteBuffer payload = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            payload.putInt(value);
        }
        payload.flip();
        return payload;
    }

    private class Recorder extends MessageService {
        @Override
        public void dispatchMessage(int serviceId, int messageId, ByteBuffer data) {
            synchronized (HeadUnit.this) {
                received.add(new Received(serviceId, messageId, data));
                HeadUnit.this.notifyAll();
            }
        }
    }

    private class Link extends MessageChannel {
        Link() {
            super(16384);
        }

        @Override
        protected int read(byte[] buffer, int offset, int length) throws IOException {
            if (header() == null) {
                ByteBuffer bytes = ByteBuffer.allocate(4);
                while (bytes.hasRemaining()) {
                    if (ownSide.read(bytes) < 0) {
                        return -1;
                    }
                }
                synchronized (HeadUnit.this) {
                    header = new String(bytes.array(), StandardCharsets.ISO_8859_1);
                    HeadUnit.this.notifyAll();
                }
            }
            return ownSide.read(ByteBuffer.wrap(buffer, offset, length));
        }

        @Override
        protected void write(byte[] buffer, int offset, int length) throws IOException {
            ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, length);
            while (bytes.hasRemaining()) {
                ownSide.write(bytes);
            }
        }

        @Override
        protected void closeStreams() {
            try {
                ownSide.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
