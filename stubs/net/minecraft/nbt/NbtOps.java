// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    protected NbtOps() {}
    @SuppressWarnings("unchecked")
    static <T> T convert(DynamicOps<T> ops, Tag t) {
        if (ops == INSTANCE) return (T) t;
        if (t instanceof CompoundTag c) { T m = ops.emptyMap(); for (String k : c.getAllKeys()) m = ops.mergeToMap(m, k, convert(ops, c.get(k))); return m; }
        if (t instanceof ListTag l) return ops.createList(l.stream().map(e -> convert(ops, e)));
        if (t instanceof StringTag s) return ops.createString(s.getAsString());
        if (t instanceof NumericTag n) return ops.createNumeric(n.getAsNumber());
        return ops.empty();
    }
    static <T> Tag convertBack(DynamicOps<T> ops, T v) {
        if (v instanceof Tag t) return t;
        DataResult<Number> n = ops.getNumberValue(v); if (n.isSuccess()) return DoubleTag.valueOf(n.getOrThrow().doubleValue());
        DataResult<String> s = ops.getStringValue(v); if (s.isSuccess()) return StringTag.valueOf(s.getOrThrow());
        DataResult<Stream<T>> l = ops.getStream(v); if (l.isSuccess()) { ListTag out = new ListTag(); l.getOrThrow().forEach(e -> out.add(convertBack(ops, e))); return out; }
        CompoundTag c = new CompoundTag(); ops.getMapKeys(v).forEach(k -> c.put(k, convertBack(ops, ops.get(v, k).getOrThrow()))); return c;
    }
    static com.mojang.serialization.Codec<CompoundTag> compoundCodec() {
        return com.mojang.serialization.Codec.of(new com.mojang.serialization.Codec.Enc<>() { public <T> DataResult<T> encode(CompoundTag v, DynamicOps<T> o) { return DataResult.success(convert(o, v)); } },
            new com.mojang.serialization.Codec.Dec<>() { public <T> DataResult<CompoundTag> decode(DynamicOps<T> o, T t) { Tag tag = convertBack(o, t); return tag instanceof CompoundTag c ? DataResult.success(c) : DataResult.error(() -> "Not a compound tag: " + tag); } });
    }
    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public DataResult<Number> getNumberValue(Tag t) { return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t); }
    @Override public DataResult<String> getStringValue(Tag t) { return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t); }
    @Override public Tag emptyMap() { return new CompoundTag(); }
    /**
     * A map that is not a CompoundTag is replaced by an empty one here; Minecraft's NbtOps reports
     * an error unless it is the empty tag.
     */
    @Override public Tag mergeToMap(Tag map, String key, Tag value) { CompoundTag c = map instanceof CompoundTag m ? m.copy() : new CompoundTag(); c.put(key, value); return c; }
    @Override public DataResult<Tag> get(Tag map, String key) { Tag t = map instanceof CompoundTag c ? c.get(key) : null; return t != null ? DataResult.success(t) : DataResult.error(() -> "No element " + key + " in the map " + map); }
    @Override public Stream<String> getMapKeys(Tag map) { return map instanceof CompoundTag c ? c.getAllKeys().stream() : Stream.empty(); }
    @Override public Tag createList(Stream<Tag> values) { ListTag l = new ListTag(); values.forEach(l::add); return l; }
    /**
     * Only a ListTag streams here; Minecraft's NbtOps also streams the elements of byte, int and
     * long array tags.
     */
    @Override public DataResult<Stream<Tag>> getStream(Tag t) { return t instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + t); }
}
