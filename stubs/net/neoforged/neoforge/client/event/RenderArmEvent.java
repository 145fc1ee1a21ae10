// Stand-in for NeoForge's RenderArmEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderArmEvent extends Event implements ICancellableEvent {
    private final AbstractClientPlayer player;
    public RenderArmEvent(AbstractClientPlayer player) { this.player = player; }
    public AbstractClientPlayer getPlayer() { return player; }
}
