// Stand-in for Minecraft's PostChain: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

public class PostChain implements AutoCloseable {
    private final String name;
    public PostChain(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public void close() {}
}
