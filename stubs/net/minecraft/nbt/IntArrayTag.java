// Stand-in for Minecraft's IntArrayTag: a tag holding a int array.
package net.minecraft.nbt;

public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(data.clone()); }
    /**
     * Gives Arrays.toString text such as "[1, 2]"; Minecraft gives SNBT such as "[I;1,2]".
     */
    @Override public String getAsString() { return java.util.Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(t.data, data); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(data); }
    @Override public String toString() { return getAsString(); }
}
