// Stand-in for Mojang's DFU Codec: carries a value in and out of a DynamicOps form.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    static <A> Codec<A> of(Enc<A> enc, Dec<A> dec) {
        return new Codec<>() {
            // The prefix is dropped and the encoder's value returned alone; DataFixerUpper's
            // primitive codecs merge into the prefix.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return enc.encode(input, ops); }
            // The whole input comes back as the remainder; DataFixerUpper's primitive codecs give
            // ops.empty() as what is left.
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return dec.decode(ops, input).map(a -> Pair.of(a, input)); }
        };
    }
    interface Enc<A> { <T> DataResult<T> encode(A input, DynamicOps<T> ops); }
    interface Dec<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    Codec<Integer> INT = of(new Enc<>() { public <T> DataResult<T> encode(Integer v, DynamicOps<T> o) { return DataResult.success(o.createInt(v)); } }, new Dec<>() { public <T> DataResult<Integer> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::intValue); } });
    Codec<Long> LONG = of(new Enc<>() { public <T> DataResult<T> encode(Long v, DynamicOps<T> o) { return DataResult.success(o.createLong(v)); } }, new Dec<>() { public <T> DataResult<Long> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::longValue); } });
    Codec<Float> FLOAT = of(new Enc<>() { public <T> DataResult<T> encode(Float v, DynamicOps<T> o) { return DataResult.success(o.createFloat(v)); } }, new Dec<>() { public <T> DataResult<Float> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::floatValue); } });
    Codec<Double> DOUBLE = of(new Enc<>() { public <T> DataResult<T> encode(Double v, DynamicOps<T> o) { return DataResult.success(o.createDouble(v)); } }, new Dec<>() { public <T> DataResult<Double> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::doubleValue); } });
    Codec<Byte> BYTE = of(new Enc<>() { public <T> DataResult<T> encode(Byte v, DynamicOps<T> o) { return DataResult.success(o.createByte(v)); } }, new Dec<>() { public <T> DataResult<Byte> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::byteValue); } });
    Codec<Short> SHORT = of(new Enc<>() { public <T> DataResult<T> encode(Short v, DynamicOps<T> o) { return DataResult.success(o.createShort(v)); } }, new Dec<>() { public <T> DataResult<Short> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t).map(Number::shortValue); } });
    Codec<Boolean> BOOL = of(new Enc<>() { public <T> DataResult<T> encode(Boolean v, DynamicOps<T> o) { return DataResult.success(o.createBoolean(v)); } }, new Dec<>() { public <T> DataResult<Boolean> decode(DynamicOps<T> o, T t) { return o.getBooleanValue(t); } });
    Codec<String> STRING = of(new Enc<>() { public <T> DataResult<T> encode(String v, DynamicOps<T> o) { return DataResult.success(o.createString(v)); } }, new Dec<>() { public <T> DataResult<String> decode(DynamicOps<T> o, T t) { return o.getStringValue(t); } });

    static Codec<Integer> intRange(int min, int max) { return INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]")); }
    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]")); }
    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]")); }
    static <E> Codec<List<E>> list(Codec<E> element) { return element.listOf(); }
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        // A key or value that fails to encode throws IllegalStateException instead of giving an
        // error result, and keys must encode to strings; decoding stops at the first bad entry and
        // gives a mutable HashMap, where DataFixerUpper returns an immutable map.
        return of(new Enc<>() { public <T> DataResult<T> encode(Map<K, V> m, DynamicOps<T> o) { T map = o.emptyMap(); for (Map.Entry<K, V> e : m.entrySet()) { T k = keyCodec.encodeStart(o, e.getKey()).getOrThrow(); map = o.mergeToMap(map, o.getStringValue(k).getOrThrow(), valueCodec.encodeStart(o, e.getValue()).getOrThrow()); } return DataResult.success(map); } },
            new Dec<>() { public <T> DataResult<Map<K, V>> decode(DynamicOps<T> o, T t) { Map<K, V> m = new HashMap<>(); try { o.getMapKeys(t).forEach(k -> m.put(keyCodec.parse(o, o.createString(k)).getOrThrow(), valueCodec.parse(o, o.get(t, k).getOrThrow()).getOrThrow())); } catch (IllegalStateException e) { return DataResult.error(e::getMessage); } return DataResult.success(m); } });
    }
    static <A> Codec<A> unit(A value) { return of(new Enc<>() { public <T> DataResult<T> encode(A v, DynamicOps<T> o) { return DataResult.success(o.emptyMap()); } }, new Dec<>() { public <T> DataResult<A> decode(DynamicOps<T> o, T t) { return DataResult.success(value); } }); }

    default Codec<A> validate(Function<A, DataResult<A>> check) { Codec<A> self = this; return of(new Enc<>() { public <T> DataResult<T> encode(A v, DynamicOps<T> o) { return check.apply(v).flatMap(x -> self.encodeStart(o, x)); } }, new Dec<>() { public <T> DataResult<A> decode(DynamicOps<T> o, T t) { return self.parse(o, t).flatMap(check); } }); }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) { Codec<A> self = this; return of(new Enc<>() { public <T> DataResult<T> encode(S v, DynamicOps<T> o) { return self.encodeStart(o, from.apply(v)); } }, new Dec<>() { public <T> DataResult<S> decode(DynamicOps<T> o, T t) { return self.parse(o, t).map(to); } }); }
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        // An element that fails to encode throws IllegalStateException instead of giving an error
        // result; DataFixerUpper's list codec reports it as an error.
        return of(new Enc<>() { public <T> DataResult<T> encode(List<A> l, DynamicOps<T> o) { List<T> out = new ArrayList<>(); for (A a : l) out.add(self.encodeStart(o, a).getOrThrow()); return DataResult.success(o.createList(out.stream())); } },
            new Dec<>() { public <T> DataResult<List<A>> decode(DynamicOps<T> o, T t) { return o.getStream(t).flatMap(s -> { List<A> out = new ArrayList<>(); for (T e : (Iterable<T>) s::iterator) { DataResult<A> r = self.parse(o, e); if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("")); out.add(r.getOrThrow()); } return DataResult.success(out); }); } });
    }
    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, null, false); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.field(name, this, null, true).xmap(Optional::ofNullable, o -> o.orElse(null)); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, defaultValue, true); }
}
