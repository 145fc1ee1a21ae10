// Stand-in for Minecraft's LongArrayTag: a tag holding a long array.
package net.minecraft.nbt;

public class LongArrayTag implements Tag {
    private final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public long[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    /**
     * Gives Arrays.toString text such as "[1, 2]"; Minecraft gives SNBT such as "[L;1L,2L]".
     */
    @Override public String getAsString() { return java.util.Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
    @Override public String toString() { return getAsString(); }
}
