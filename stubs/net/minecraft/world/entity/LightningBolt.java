// Stand-in for Minecraft's LightningBolt: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public void setCause(ServerPlayer cause) { this.cause = cause; }
    /**
     * Always 0 here; Minecraft counts the fire blocks the bolt placed.
     */
    public int getBlocksSetOnFire() { return 0; }
    public float getDamage() { return 5.0F; }
}
