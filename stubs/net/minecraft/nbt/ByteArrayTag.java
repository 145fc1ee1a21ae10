// Stand-in for Minecraft's ByteArrayTag: a tag holding a byte array.
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Gives Java's array text, such as [1, 2]; Minecraft prints SNBT byte-array syntax with a B;
     * prefix and B suffixes.
     */
    @Override public String getAsString() { return java.util.Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
    @Override public String toString() { return getAsString(); }
}
