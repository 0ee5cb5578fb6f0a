package io.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Controls a pair of input / output streams and copies data from the input to the output, using a ring of buffer slots.
 */
public class BufferedPump {

    /**
     * Receives status reports of copy operations performed by the pump.
     */
    public interface Listener {

        void onBytesRead(int count);

    }

    /**
     * Represents a slot in the ring of buffers, containing reference to an allocated buffer and a byte count (the input
     * count will be less than the allocated buffer size in the case of an incomplete read).
     */
    private static class Slot {

        public int count = 0;
        public final byte[] data;

        private Slot(int bufferSize) {
            data = new byte[bufferSize];
        }
    }

    /**
     * Represents a ring of buffers used for buffered I/O.
     */
    public static class RingBuffer {

        private final Slot[] slots;

        public RingBuffer(int bufferSize, int bufferCount) {
            slots = new Slot[bufferCount];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Slot(bufferSize);
            }
        }
    }

    public static final class InputException extends IOException {
        public final IOException cause;

        private InputException(IOException cause) {
            this.cause = cause;
        }

        @Override
        public Throwable getCause() {
            return cause;
        }
    }

    public static final class OutputException extends IOException {
        public final IOException cause;

        private OutputException(IOException cause) {
            this.cause = cause;
        }

        @Override
        public Throwable getCause() {
            return cause;
        }
    }

    private class WorkerThread extends Thread {
        private boolean started = false;

        @Override
        public void run() {
            try {
                started = true;
                pumpOutput();
            } catch (IOException e) {
                ioError = e;
            }
        }
    }

    private final RingBuffer ring;
    private final InputStream input;
    private final OutputStream output;
    private Listener listener;
    private final WorkerThread worker;

    private volatile int writeIndex = -1;
    private volatile int readIndex = 0;
    private boolean endOfInput = false;
    private final Object stateLock = new Object();

    private final Object spaceAvailable = new Object();
    private final Object dataAvailable = new Object();

    public int inputStalls = 0;
    public int outputStalls = 0;

    private IOException ioError = null;

    private boolean aborted = false;

    public BufferedPump(
            InputStream input,
            OutputStream output,
            RingBuffer ring) {
        this.input = input;
        this.output = output;
        worker = new WorkerThread();
        this.ring = ring;
    }

    private void pumpOutput() throws InputException {
        try {
            int available;
            boolean started;
            synchronized (stateLock) {
                available = writeIndex - readIndex;
                started = writeIndex > -1;
            }
            while (!aborted && !isCancelled()) {
                // Only slots strictly below writeIndex are drained; a positive difference means at
                // least one filled slot.
                if (available > 0) {
                    // Indexes only grow, so the slot is taken modulo the ring length.
                    Slot s = ring.slots[readIndex % ring.slots.length];
                    output.write(s.data, 0, s.count);

                    synchronized (stateLock) {
                        readIndex++;
                        available = writeIndex - readIndex;
                        started = writeIndex > -1;
                    }
                    // Wakes the input side, which may be waiting for a free slot.
                    synchronized (spaceAvailable) {
                        spaceAvailable.notifyAll();
                    }
                } else if (endOfInput) {
                    synchronized (stateLock) {
                        available = writeIndex - readIndex;
                    }
                    if (available <= 0) {
                        break;
                    }
                } else {
                    // Negative availability after input has started means the cursors crossed,
                    // which breaks the ring invariant.
                    if (started && available != 0) {
                        throw new IOException("Output cursor advanced beyond input cursor, should never occur: In=" + writeIndex + ", Out=" + readIndex);
                    }

                    outputStalls++;
                    try {
                        synchronized (dataAvailable) {
                            // The one-second timeout bounds a missed notify, so cancellation and
                            // new data are rechecked at least once a second.
                            dataAvailable.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        // Never mind, we'll just try again or check the cancel status.
                    }
                    synchronized (stateLock) {
                        available = writeIndex - readIndex;
                        started = writeIndex > -1;
                    }
                }
            }
        } catch (IOException e) {
            // Errors on this thread are wrapped as InputException so the input thread can tell
            // them apart and rethrow them unchanged.
            throw new InputException(e);
        }
    }

    // Supplied by subclasses; the base class has no cancellation check of its own.
    public boolean isCancelled() {
        throw null;
    }

    public void pumpInput() throws IOException {
        worker.start();

        // Waits until the worker has entered run before reading begins.
        while (!worker.started) {
            try {
                Thread.sleep(0, 1000);
            } catch (InterruptedException e) {
                // Never mind. We just won't sleep as long and then check again.
            }
        }

        try {
            while (!endOfInput && !isCancelled()) {
                // Blocks while length - 1 slots are filled; one slot is kept free so the slot
                // being read is never overwritten. With 4 slots, at most 3 are outstanding.
                while ((writeIndex - readIndex) >= (ring.slots.length - 1)) {
                    // A failure recorded by the worker is surfaced here, while the input side
                    // waits for space.
                    if (ioError != null) {
                        throw ioError;
                    }
                    try {
                        inputStalls++;
                        synchronized (spaceAvailable) {
                            spaceAvailable.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        // Never mind. We will just go around and check our error information and then check again if
                        // there is space in the buffer.
                    }
                    if (isCancelled()) {
                        return;
                    }
                }

                synchronized (stateLock) {
                    // writeIndex is advanced before the read, so the slot counts as available as
                    // soon as dataAvailable is notified; count is filled by then.
                    writeIndex++;
                }

                Slot s = ring.slots[writeIndex % ring.slots.length];
                s.count = input.read(s.data);
                if (s.count == -1) {
                    endOfInput = true;
                }

                synchronized (dataAvailable) {
                    dataAvailable.notifyAll();
                }

                Listener listener = this.listener;
                if (listener != null) {
                    listener.onBytesRead(s.count);
                }
            }
        } catch (IOException e) {
            // Setting aborted makes the worker loop exit so the join in finally can return.
            aborted = true;
            if (e instanceof InputException) {
                throw e;
            } else {
                throw new OutputException(e);
            }
        } finally {
            try {
                // Always joined, so the worker has finished by the time this method returns or
                // throws.
                worker.join();
            } catch (InterruptedException e) {
                // Do nothing. We had our chance to join politely.
            }
        }
        if (ioError != null) {
            throw ioError;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
