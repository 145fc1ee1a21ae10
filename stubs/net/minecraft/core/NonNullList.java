// Stand-in for Minecraft's NonNullList: only what this project calls, with plain behaviour.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> delegate;
    private final E defaultValue;
    protected NonNullList(List<E> delegate, E defaultValue) { this.delegate = delegate; this.defaultValue = defaultValue; }
    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    public static <E> NonNullList<E> createWithCapacity(int n) { return new NonNullList<>(new ArrayList<>(n), null); }
    /**
     * Accepts a null default and fills the list with nulls; Minecraft's withSize rejects a null
     * default.
     */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E def) { Object[] a = new Object[size]; Arrays.fill(a, def); return new NonNullList<>(Arrays.asList((E[]) a), def); }
    @SafeVarargs public static <E> NonNullList<E> of(E def, E... values) { return new NonNullList<>(Arrays.asList(values), def); }
    @Override public E get(int i) { return delegate.get(i); }
    @Override public E set(int i, E v) { return delegate.set(i, java.util.Objects.requireNonNull(v)); }
    @Override public void add(int i, E v) { delegate.add(i, java.util.Objects.requireNonNull(v)); }
    @Override public E remove(int i) { return delegate.remove(i); }
    @Override public int size() { return delegate.size(); }
    @Override public void clear() { if (defaultValue == null) delegate.clear(); else for (int i = 0; i < size(); i++) set(i, defaultValue); }
}
