// Stand-in for Minecraft's OwnableEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() { return null; }
}
