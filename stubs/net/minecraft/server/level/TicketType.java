// Stand-in for Minecraft's TicketType: only what this project calls, with plain behaviour.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/**
 * Only a name here, with no comparator or timeout, unlike Minecraft.
 */
public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal");
    private final String name;
    public TicketType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
