// Stand-in for NeoForge's EventBus: a plain in-process bus that hands each event to its listeners by priority.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    // One listener; type is null for a lambda whose event type is learnt on the first events it is given.
    private static final class Listener {
        final EventPriority priority; final boolean receiveCanceled; final Class<?> type; final Consumer<Object> action; final Object owner; final String name;
        final Set<Class<?>> accepted = ConcurrentHashMap.newKeySet(), rejected = ConcurrentHashMap.newKeySet();
        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> action, Object owner, String name) {
            this.priority = priority; this.receiveCanceled = receiveCanceled; this.type = type; this.action = action; this.owner = owner; this.name = name;
        }
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) { this.name = name; }

    @Override public String toString() { return "EventBus[" + name + "]"; }

    /**
     * For a lambda or method reference typeOf gives null, so the listener is stored untyped and
     * matched in post by trial; NeoForge instead resolves the lambda's event type when it is
     * added.
     */
    @Override public <T extends Event> void addListener(Consumer<T> listener) { add(EventPriority.NORMAL, false, typeOf(listener), listener, listener); }
    @Override public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) { add(priority, false, typeOf(listener), listener, listener); }
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) { add(priority, receiveCanceled, typeOf(listener), listener, listener); }
    @Override public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) { add(EventPriority.NORMAL, false, type, listener, listener); }
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) { add(priority, receiveCanceled, type, listener, listener); }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> action, Object owner) {
        listeners.add(new Listener(priority, receiveCanceled, type, (Consumer<Object>) action, owner, type == null ? action.getClass().getName() : type.getName()));
    }

    // The event type of a Consumer written as a class; null for lambdas and method references.
    private static Class<?> typeOf(Consumer<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && !c.isHidden() && !c.isSynthetic(); c = c.getSuperclass())
            for (Type t : c.getGenericInterfaces())
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> e) return e;
        return null;
    }

    // Registers the static @SubscribeEvent methods of a class, or the instance ones of an object.
    @Override public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = isClass ? null : c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == isClass) found.add(m);
        found.sort(Comparator.comparing(Method::getName));
        for (Method m : found) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            m.setAccessible(true);
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            Object self = isClass ? null : target;
            listeners.add(new Listener(a.priority(), a.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, self, e), target,
                    cls.getName() + "." + m.getName()));
        }
    }

    private static void invoke(Method m, Object self, Object event) {
        try { m.invoke(self, event); }
        catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    @Override public void unregister(Object target) { listeners.removeIf(l -> l.owner == target); }

    // Hands the event to each matching listener, HIGHEST first, skipping canceled events unless asked for.
    @Override public <T extends Event> T post(T event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(l -> l.priority));
        for (Listener l : ordered) {
            if (l.type != null && !l.type.isInstance(event)) continue;
            if (event instanceof ICancellableEvent c && c.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) { l.action.accept(event); continue; }
            Class<?> ec = event.getClass();
            if (l.rejected.contains(ec)) continue;
            // An untyped listener is called with every event that passes the type and cancel
            // checks. A ClassCastException raised at its own entry marks that event class as
            // rejected. One raised for a class it already took, or from inside its body,
            // propagates to the caller of post.
            try { call(l.action, event); l.accepted.add(ec); }
            catch (ClassCastException e) { if (l.accepted.contains(ec) || !isOwnCast(e)) throw e; l.rejected.add(ec); }
        }
        return event;
    }

    private static void call(Consumer<Object> action, Object event) { action.accept(event); }

    // True when the cast failed at the lambda's own entry (its event type differs), not inside its body.
    private static boolean isOwnCast(ClassCastException e) {
        StackTraceElement[] st = e.getStackTrace();
        return st.length > 0 && st[0].getClassName().equals(EventBus.class.getName()) && st[0].getMethodName().equals("call");
    }

    // The listeners of this bus, as "priority name" lines, for the loader's report.
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Listener l : listeners) out.add(l.priority + " " + l.name);
        return out;
    }
}
