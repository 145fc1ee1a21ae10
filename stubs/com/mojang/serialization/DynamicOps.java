// Stand-in for Mojang's DFU DynamicOps: turns plain values into a serialized form and back.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }
    T createString(String s);
    DataResult<Number> getNumberValue(T input);
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    DataResult<String> getStringValue(T input);
    T emptyMap();
    /**
     * Takes a string key and cannot fail; DataFixerUpper's mergeToMap takes a T key and returns a
     * DataResult.
     */
    T mergeToMap(T map, String key, T value);
    DataResult<T> get(T map, String key);
    Stream<String> getMapKeys(T map);
    T createList(Stream<T> values);
    DataResult<Stream<T>> getStream(T input);
}
