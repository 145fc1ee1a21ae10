/*
 * Floats a core above a CrimsonSkyFlameFloodDragonEntity it was built from, and records that
 * dragon's position and yaw. Each server tick it drifts, draws a rotating particle sphere and
 * counts down. At zero it spawns a new dragon at the recorded spot with a fifth of max health,
 * then removes itself. Using a glass bottle or spirit storage crystal on it first gives the player
 * a YUANYING_YAODAN and removes the core, so no dragon returns. The countdown and revival spot are
 * saved in NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EscapedYuanyingCoreEntity extends PathfinderMob {
    /**
     * 200 ticks is 10 seconds at the normal 20 ticks per second.
     */
    public static final int ESCAPE_TICKS = 200;
    public static final float CORE_HEALTH = 3600.0F;

    private int revivalTicks = ESCAPE_TICKS;
    /**
     * Saved and exposed through the accessor. The revived dragon is a newly created entity with
     * its own UUID.
     */
    private UUID originalDragon;
    private double revivalX;
    private double revivalY;
    private double revivalZ;
    private float revivalYaw;

    public UUID originalDragon() {
        return originalDragon;
    }

    /**
     * No gravity and required persistence keep the core hovering and stop it despawning.
     */
    public EscapedYuanyingCoreEntity(EntityType<? extends EscapedYuanyingCoreEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    public EscapedYuanyingCoreEntity(ServerLevel level, CrimsonSkyFlameFloodDragonEntity dragon) {
        this(ModEntities.ESCAPED_YUANYING_CORE.get(), level);
        // Spawns at 70% of the dragon's height. The revival spot below keeps the dragon's feet
        // position.
        this.setPos(dragon.getX(), dragon.getY() + dragon.getBbHeight() * 0.70D, dragon.getZ());
        this.setHealth(CORE_HEALTH);
        this.originalDragon = dragon.getUUID();
        this.revivalX = dragon.getX();
        this.revivalY = dragon.getY();
        this.revivalZ = dragon.getZ();
        this.revivalYaw = dragon.getYRot();
        // The initial push is upward 0.16, with horizontal parts each in [-0.11, 0.11).
        this.setDeltaMovement((this.random.nextDouble() - 0.5D) * 0.22D, 0.16D, (this.random.nextDouble() - 0.5D) * 0.22D);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, CORE_HEALTH).add(Attributes.ARMOR, 0.0D).add(Attributes.MOVEMENT_SPEED, 0.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.25D);
    }

    /**
     * No AI goals, so all movement comes from the drift in tick.
     */
    @Override protected void registerGoals() { }

    @Override public void tick() {
        super.tick();
        this.setNoGravity(true);
        if (this.level().isClientSide || !this.isAlive()) return;

        Vec3 motion = this.getDeltaMovement();
        double tick = this.tickCount * 0.17D;
        // Motion is damped by 0.97 and nudged in a small circle. For the first 35 ticks it also
        // gains a steady 0.004 upward, and after that it bobs slightly.
        motion = motion.scale(0.97D).add(Math.cos(tick) * 0.006D, this.tickCount < 35 ? 0.004D : Math.sin(tick * 0.5D) * 0.002D, Math.sin(tick) * 0.006D);
        // Caps speed at sqrt(0.08), about 0.283 blocks per tick. For example, a motion of length
        // 0.4 is rescaled to 0.283 and keeps its direction.
        if (motion.lengthSqr() > 0.08D) motion = motion.normalize().scale(Math.sqrt(0.08D));
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);

        if (this.level() instanceof ServerLevel server) {
            emitParticleSphere(server);
            // Counting down after each server tick means a fresh core revives on its 200th tick.
            revivalTicks--;
            if (revivalTicks <= 0) reviveDragon(server);
        }
    }

    private void emitParticleSphere(ServerLevel server) {
        double centerY = this.getY() + this.getBbHeight() * 0.5D;
        double phase = this.tickCount * 0.24D;
        int points = 18;
        // Points spread evenly over a sphere using the golden angle.
        for (int i = 0; i < points; i++) {
            // y steps from -0.944 to 0.944 in ninths. radius is the width of the horizontal circle
            // at that height, so the points stay on a unit sphere.
            double y = -1.0D + (2.0D * (i + 0.5D) / points);
            double radius = Math.sqrt(1.0D - y * y);
            // The phase grows with tickCount, which makes the whole sphere spin.
            double theta = phase + i * 2.399963229728653D;
            double r = 0.68D;
            double x = this.getX() + Math.cos(theta) * radius * r;
            double py = centerY + y * r;
            double z = this.getZ() + Math.sin(theta) * radius * r;
            // Points 0, 6 and 12 use lava particles and the rest use flame.
            server.sendParticles(i % 6 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME, x, py, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
        server.sendParticles(ParticleTypes.END_ROD, this.getX(), centerY, this.getZ(), 3, 0.18D, 0.18D, 0.18D, 0.01D);
    }

    private void reviveDragon(ServerLevel server) {
        // If creation fails, no dragon appears, but the core is still discarded below.
        CrimsonSkyFlameFloodDragonEntity dragon = ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(server);
        if (dragon != null) {
            dragon.moveTo(revivalX, revivalY, revivalZ, revivalYaw, 0.0F);
            dragon.setHealth(dragon.getMaxHealth() * 0.20F);
            dragon.markRevivedFromCore();
            // Targets the nearest player within 48 blocks, which may be none.
            dragon.setTarget(server.getNearestPlayer(dragon, 48.0D));
            server.addFreshEntity(dragon);
            server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, revivalX, revivalY + 1.0D, revivalZ, 2, 0.0D, 0.0D, 0.0D, 0.0D);
            server.sendParticles(ParticleTypes.FLAME, revivalX, revivalY + 1.0D, revivalZ, 120, 2.0D, 1.5D, 2.0D, 0.12D);
            server.playSound(null, dragon.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.6F);
        }
        this.discard();
    }

    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack hold = player.getItemInHand(hand);
        // Any other item passes, so normal interaction handling continues.
        if (!hold.is(Items.GLASS_BOTTLE) && !hold.is(ModItems.SPIRIT_STORAGE_CRYSTAL.get())) return InteractionResult.PASS;
        // The client only reports success. The server consumes the item, gives the reward and
        // removes the core.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;
        // Creative players keep their bottle or crystal.
        if (!player.getAbilities().instabuild) hold.shrink(1);
        ItemStack reward = new ItemStack(com.example.immortal_cultivation_mod.item.ModItems.YUANYING_YAODAN.get());
        // With a full inventory, the yaodan drops at the player instead.
        if (!player.addItem(reward)) player.drop(reward, false);
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 48, 0.65D, 0.65D, 0.65D, 0.08D);
            server.playSound(null, this.blockPosition(), SoundEvents.BOTTLE_FILL_DRAGONBREATH, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        // Removing the core before the countdown ends stops reviveDragon from ever running.
        this.discard();
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity entity) { }
    /**
     * Never despawns by distance, so a far-off core still counts down while its chunk is ticking.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RevivalTicks", revivalTicks);
        if (originalDragon != null) tag.putUUID("OriginalDragon", originalDragon);
        tag.putDouble("RevivalX", revivalX); tag.putDouble("RevivalY", revivalY);
        tag.putDouble("RevivalZ", revivalZ); tag.putFloat("RevivalYaw", revivalYaw);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing or non-positive value becomes 1, so such a core revives on its first server
        // tick after loading.
        revivalTicks = Math.max(1, tag.getInt("RevivalTicks"));
        originalDragon = tag.hasUUID("OriginalDragon") ? tag.getUUID("OriginalDragon") : null;
        revivalX = tag.getDouble("RevivalX"); revivalY = tag.getDouble("RevivalY");
        revivalZ = tag.getDouble("RevivalZ"); revivalYaw = tag.getFloat("RevivalYaw");
        // Reapplied after loading so a reloaded core also hovers and persists.
        this.setNoGravity(true); this.setPersistenceRequired();
    }
}
