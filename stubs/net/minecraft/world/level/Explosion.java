// Stand-in for Minecraft's Explosion: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        // A null damage source stays null here; Minecraft substitutes the level's explosion
        // source, and for a null calculator uses an entity-based one when a source entity is
        // given.
        this.level = level; this.source = source; this.damageSource = damageSource; this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = blockInteraction;
    }
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction, ParticleOptions smallParticle, ParticleOptions largeParticle, Holder<SoundEvent> sound) { this(level, source, damageSource, damageCalculator, x, y, z, radius, fire, blockInteraction); }
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) { this(level, source, null, null, x, y, z, radius, fire, blockInteraction); }
    public Level level() { return level; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public boolean fire() { return fire; }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public DamageSource getDamageSource() { return damageSource; }
    public ExplosionDamageCalculator getDamageCalculator() { return damageCalculator; }
    public Entity getDirectSourceEntity() { return source; }
    /**
     * Only a living source counts here; Minecraft also resolves TNT and projectile owners.
     */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity living ? living : null; }
    public List<BlockPos> getToBlow() { return toBlow; }
    public void clearToBlow() { toBlow.clear(); }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }
}
