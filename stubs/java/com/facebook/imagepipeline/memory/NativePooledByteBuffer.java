// Stand-in for Fresco's NativePooledByteBuffer: the bytes are held on the Java heap instead of native memory.
package com.facebook.imagepipeline.memory;

public class NativePooledByteBuffer {
    private byte[] bytes;

    public NativePooledByteBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public synchronized byte[] toByteArray() {
        if (bytes == null) throw new IllegalStateException("buffer is closed");
        return bytes;
    }

    public synchronized void close() {
        bytes = null;
    }
}
