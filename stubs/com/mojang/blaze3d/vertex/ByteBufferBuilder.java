// Stand-in for Mojang's ByteBufferBuilder: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }
    public void clear() {}
    @Override public void close() {}
}
