// Stand-in for Minecraft's FriendlyByteBuf: a view of a netty ByteBuf with the project's read/write helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }
    public static void writeVarInt(ByteBuf b, int v) { while ((v & -128) != 0) { b.writeByte(v & 127 | 128); v >>>= 7; } b.writeByte(v); }
    public static int readVarInt(ByteBuf b) { int v = 0, n = 0; byte x; do { x = b.readByte(); v |= (x & 127) << n++ * 7; if (n > 5) throw new RuntimeException("VarInt too big"); } while ((x & 128) != 0); return v; }
    public static void writeVarLong(ByteBuf b, long v) { while ((v & -128L) != 0L) { b.writeByte((int) (v & 127L) | 128); v >>>= 7; } b.writeByte((int) v); }
    public static long readVarLong(ByteBuf b) { long v = 0; int n = 0; byte x; do { x = b.readByte(); v |= (long) (x & 127) << n++ * 7; if (n > 10) throw new RuntimeException("VarLong too big"); } while ((x & 128) != 0); return v; }
    /**
     * Checks only the character count and throws IllegalArgumentException; Minecraft also bounds
     * the UTF-8 byte length and throws an EncoderException.
     */
    public static void writeUtf(ByteBuf b, String s, int max) { if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")"); byte[] a = s.getBytes(StandardCharsets.UTF_8); writeVarInt(b, a.length); b.writeBytes(a); }
    /**
     * Reads whatever byte count the VarInt announces; Minecraft first rejects a count above three
     * bytes per allowed character, with a DecoderException.
     */
    public static String readUtf(ByteBuf b, int max) { int n = readVarInt(b); byte[] a = new byte[n]; b.readBytes(a); String s = new String(a, StandardCharsets.UTF_8); if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")"); return s; }
    public static void writeNbt(ByteBuf b, Tag tag) { if (tag == null) { b.writeByte(0); return; } b.writeByte(tag.getId()); writeTagBody(b, tag); }
    /**
     * A root that is not a compound gives null, and reads have no size or depth limit; Minecraft
     * throws a DecoderException for such a root and caps reads at 2 MiB and 512 levels.
     */
    public static CompoundTag readNbt(ByteBuf b) { byte id = b.readByte(); if (id == 0) return null; Tag t = readTagBody(b, id); return t instanceof CompoundTag c ? c : null; }
    private static void writeTagBody(ByteBuf b, Tag t) {
        switch (t) {
            // Strings and compound keys use a VarInt length and standard UTF-8 here, where
            // Minecraft's NBT uses a two-byte length and Java's modified UTF-8.
            case CompoundTag c -> { for (String k : c.getAllKeys()) { Tag v = c.get(k); b.writeByte(v.getId()); writeUtf(b, k, 32767); writeTagBody(b, v); } b.writeByte(0); }
            case ListTag l -> { b.writeByte(l.getElementType()); b.writeInt(l.size()); for (Tag v : l) writeTagBody(b, v); }
            case StringTag s -> writeUtf(b, s.getAsString(), Integer.MAX_VALUE);
            case ByteTag n -> b.writeByte(n.getAsByte());
            case ShortTag n -> b.writeShort(n.getAsShort());
            case IntTag n -> b.writeInt(n.getAsInt());
            case LongTag n -> b.writeLong(n.getAsLong());
            case FloatTag n -> b.writeFloat(n.getAsFloat());
            case DoubleTag n -> b.writeDouble(n.getAsDouble());
            case ByteArrayTag a -> { b.writeInt(a.size()); b.writeBytes(a.getAsArray()); }
            case IntArrayTag a -> { b.writeInt(a.size()); for (int v : a.getAsArray()) b.writeInt(v); }
            case LongArrayTag a -> { b.writeInt(a.size()); for (long v : a.getAsArray()) b.writeLong(v); }
            default -> {}
        }
    }
    private static Tag readTagBody(ByteBuf b, byte id) {
        switch (id) {
            case Tag.TAG_COMPOUND: { CompoundTag c = new CompoundTag(); byte t; while ((t = b.readByte()) != 0) { String k = readUtf(b, 32767); c.put(k, readTagBody(b, t)); } return c; }
            case Tag.TAG_LIST: { byte t = b.readByte(); int n = b.readInt(); ListTag l = new ListTag(); for (int i = 0; i < n; i++) l.add(readTagBody(b, t)); return l; }
            case Tag.TAG_STRING: return StringTag.valueOf(readUtf(b, Integer.MAX_VALUE));
            case Tag.TAG_BYTE: return ByteTag.valueOf(b.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(b.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(b.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(b.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(b.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(b.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[b.readInt()]; b.readBytes(a); return new ByteArrayTag(a); }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[b.readInt()]; for (int i = 0; i < a.length; i++) a[i] = b.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[b.readInt()]; for (int i = 0; i < a.length; i++) a[i] = b.readLong(); return new LongArrayTag(a); }
            // An unknown id gives the empty tag; Minecraft fails the read on an invalid tag id.
            default: return EndTag.INSTANCE;
        }
    }

    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(this, v); return this; }
    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarLong(long v) { writeVarLong(this, v); return this; }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }
    public int[] readVarIntArray(int max) { int n = readVarInt(); if (n > max) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + max); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = readVarInt(); return a; }
    public FriendlyByteBuf writeVec3(net.minecraft.world.phys.Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); return this; }
    public net.minecraft.world.phys.Vec3 readVec3() { return new net.minecraft.world.phys.Vec3(readDouble(), readDouble(), readDouble()); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int max) { writeUtf(this, s, max); return this; }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int max) { return readUtf(this, max); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(this, tag); return this; }
    public CompoundTag readNbt() { return readNbt(this); }
    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> enc) { writeVarInt(c.size()); for (T t : c) enc.encode(this, t); }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> dec) { int n = readVarInt(); C c = factory.apply(n); for (int i = 0; i < n; i++) c.add(dec.decode(this)); return c; }
    public <T> java.util.List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> dec) { return readCollection(java.util.ArrayList::new, dec); }
}
