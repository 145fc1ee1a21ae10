// Stand-in for NeoForge's DamageContainer: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    private final DamageSource source; private final float originalDamage; private float newDamage, blockedDamage;
    public DamageContainer(DamageSource source, float originalDamage) { this.source = source; this.originalDamage = originalDamage; this.newDamage = originalDamage; }
    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blockedDamage) { this.blockedDamage = blockedDamage; }
}
