package com.zenrilin.recorder;

import android.os.ParcelFileDescriptor;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * A seekable DataOutput over a file descriptor. The number that getFd() hands out can be claimed
 * by the writer it is passed to (RecordService's raw writer and encoder): the writer then owns the
 * descriptor, and close() leaves it open. Otherwise close() closes the descriptor too.
 */
public class DescriptorStream extends DataOutputStream {
    private static final HashMap<Integer, DescriptorStream> handedOut = new HashMap<>();

    private final ParcelFileDescriptor descriptor;
    private final FileChannel channel;
    private volatile boolean claimed = false;

    public DescriptorStream(ParcelFileDescriptor descriptor) {
        this(descriptor, new FileOutputStream(descriptor.getFileDescriptor()));
    }

    private DescriptorStream(ParcelFileDescriptor descriptor, FileOutputStream stream) {
        super(stream);
        this.descriptor = descriptor;
        this.channel = stream.getChannel();
    }

    /**
     * The number that stands for the descriptor: the platform's descriptor number, or a private
     * negative handle where the platform does not expose it.
     */
    public int getFd() {
        int fd;
        try {
            fd = descriptor.getFd();
        } catch (RuntimeException e) {
            fd = -1 - System.identityHashCode(this) % 100000;
        }
        synchronized (handedOut) {
            handedOut.put(fd, this);
        }
        return fd;
    }

    static boolean isHandedOut(int fd) {
        synchronized (handedOut) {
            return handedOut.containsKey(fd);
        }
    }

    /** Takes over the descriptor behind a number from getFd(); null when there is none. */
    static ParcelFileDescriptor claim(int fd) {
        DescriptorStream stream;
        synchronized (handedOut) {
            stream = handedOut.remove(fd);
        }
        if (stream == null) {
            return null;
        }
        stream.claimed = true;
        return stream.descriptor;
    }

    public long getPosition() throws IOException {
        flush();
        return channel.position();
    }

    public void seek(long position) throws IOException {
        flush();
        channel.position(position);
    }

    @Override
    public void close() throws IOException {
        flush();
        synchronized (handedOut) {
            handedOut.values().remove(this);
        }
        if (!claimed) {
            descriptor.close();
        }
    }
}
