/*
 * Stand-in for the maker's link protocol library (not served by any registry): the framed
 * message channel over a byte stream. The frame format is this project's own: a 12-byte header
 * of three big-endian ints (service id, message id, payload length), then the payload.
 */
package lib.usblink.core.protocol.session.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MessageChannel {
    private static final int HEADER_SIZE = 12;

    /** Largest piece handed to one write call; longer frames are written in pieces. */
    private final int bufferSize;
    private final Map<Integer, MessageService> services = new ConcurrentHashMap<>();
    private volatile boolean running;
    private Thread reader;

    protected MessageChannel(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    protected abstract int read(byte[] buffer, int offset, int length) throws IOException;

    protected abstract void write(byte[] buffer, int offset, int length) throws IOException;

    protected abstract void closeStreams();

    void register(int serviceId, MessageService service) {
        services.put(serviceId, service);
    }

    void unregister(int serviceId, MessageService service) {
        services.remove(serviceId, service);
    }

    /** Starts the reader thread, which hands each frame to the service registered for its id. */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, "MessageChannel");
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the reader and closes the streams. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        closeStreams();
    }

    /** Sends one frame with the payload's remaining bytes; a null payload sends an empty frame. */
    public boolean sendMessage(int serviceId, int messageId, ByteBuffer payload) {
        int length = payload == null ? 0 : payload.remaining();
        ByteBuffer frame = ByteBuffer.allocate(HEADER_SIZE + length);
        frame.putInt(serviceId).putInt(messageId).putInt(length);
        if (payload != null) {
            frame.put(payload.duplicate());
        }
        byte[] bytes = frame.array();
        try {
            synchronized (this) {
                for (int offset = 0; offset < bytes.length; offset += bufferSize) {
                    write(bytes, offset, Math.min(bufferSize, bytes.length - offset));
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void readFrames() {
        byte[] header = new byte[HEADER_SIZE];
        try {
            while (running && readFully(header)) {
                ByteBuffer fields = ByteBuffer.wrap(header);
                int serviceId = fields.getInt();
                int messageId = fields.getInt();
                byte[] payload = new byte[fields.getInt()];
                if (!readFully(payload)) {
                    break;
                }
                MessageService service = services.get(serviceId);
                if (service != null) {
                    service.dispatchMessage(serviceId, messageId, ByteBuffer.wrap(payload));
                }
            }
        } catch (IOException e) {
            // The stream ended or was closed: the reader stops.
        }
        running = false;
    }

    private boolean readFully(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int count = read(buffer, done, buffer.length - done);
            if (count < 0) {
                return false;
            }
            done += count;
        }
        return true;
    }
}
