// Stand-in for Mojang's DFU MapCodec: carries a value in and out of named entries of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> T encode(A input, DynamicOps<T> ops, T map);
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            // Encodes into a fresh empty map and drops the prefix; DataFixerUpper builds the
            // record onto the prefix.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(self.encode(input, ops, ops.emptyMap())); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(a -> Pair.of(a, input)); }
        };
    }
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> T encode(S input, DynamicOps<T> ops, T map) { return self.encode(from.apply(input), ops, map); }
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, T map) { return self.decode(ops, map).map(to); }
        };
    }
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> T encode(A input, DynamicOps<T> ops, T map) { return map; }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return DataResult.success(value.get()); }
        };
    }
    static <A> MapCodec<A> field(String name, Codec<A> codec, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override public <T> T encode(A input, DynamicOps<T> ops, T map) { if (input == null || (optional && input.equals(defaultValue))) return map; return ops.mergeToMap(map, name, codec.encodeStart(ops, input).getOrThrow()); }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                DataResult<T> raw = ops.get(map, name);
                if (raw.isError()) return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + map);
                DataResult<A> r = codec.parse(ops, raw.getOrThrow());
                return r.isError() && optional ? DataResult.success(defaultValue) : r;
            }
        };
    }
}
