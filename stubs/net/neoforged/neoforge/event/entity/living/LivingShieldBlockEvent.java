// Stand-in for NeoForge's LivingShieldBlockEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container; private boolean blocked; private float blockedDamage;
    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean originalBlocked) { super(blocker); this.container = container; this.blocked = originalBlocked; this.blockedDamage = container.getNewDamage(); }
    public DamageContainer getDamageContainer() { return container; }
    public DamageSource getDamageSource() { return container.getSource(); }
    public boolean getBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blockedDamage) { this.blockedDamage = blockedDamage; }
}
