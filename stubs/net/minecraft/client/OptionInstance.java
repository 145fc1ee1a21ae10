// Stand-in for Minecraft's OptionInstance: only what this project calls, with plain behaviour.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String caption;
    private T value;
    public OptionInstance(String caption, T initialValue) { this.caption = caption; this.value = initialValue; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
    @Override public String toString() { return caption; }
}
