/*
 * Implements the flame projectile fired by a player, carrying a FlameKind and a charge from 0 to 1
 * that are synced to clients. The charge scales hitbox, damage, burst size and, through
 * ChargedFlameShape, flight speed. An uncharged shot damages and ignites the entity it hits or
 * places the kind's fire block beside the block it hits. A charged shot hands the whole hit to
 * ChargedFlameImpact.explode. The shot is discarded after 80 ticks, after its first hit, or as
 * soon as its owner is no longer a live, non-spectating server player in the same level.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

public final class FlameShotEntity extends ThrowableItemProjectile {
    /**
     * Stored as the kind's id string; readers go through FlameKind.fromId, so an unknown id reads
     * as MORTAL.
     */
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.defineId(FlameShotEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> CHARGE = SynchedEntityData.defineId(FlameShotEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Set by the first non-miss hit so a second collision in the same tick cannot run the impact
     * twice.
     */
    private boolean impacted;
    ChargedFlameImpact activeImpact;

    public FlameShotEntity(EntityType<? extends FlameShotEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public FlameKind kind() { return FlameKind.fromId(this.entityData.get(KIND)); }
    public void setKind(FlameKind kind) { this.entityData.set(KIND, kind.id()); }
    public float charge() { return this.entityData.get(CHARGE); }
    public void setCharge(float charge) {
        // NaN and infinite inputs become 0; other values are clamped into 0 to 1.
        this.entityData.set(CHARGE, Float.isFinite(charge) ? Math.clamp(charge, 0.0F, 1.0F) : 0.0F);
    }
    /**
     * Ranges from 1 at zero charge to 3 at full charge; charge 0.5 gives 2.
     */
    public float powerMultiplier() { return 1.0F + 2.0F * charge(); }
    public float blastRadius() { return destructionRadius(); }
    public float destructionRadius() {
        // Zero charge means no blast. Otherwise the result is the kind's radius times the charge,
        // never below 1: a kind radius of 15 at charge 0.05 gives 0.75, raised to 1.
        return charge() <= 0.0F ? 0.0F : Math.max(1.0F, kind().destructionRadius() * charge());
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The hitbox grows with charge, up to three times the base size.
        return super.getDimensions(pose).scale(powerMultiplier());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Charge arrives through synced data, so the client must recompute its hitbox here or it
        // would keep the size it had when spawned.
        if (CHARGE.equals(key)) refreshDimensions();
    }

    @Override
    protected Item getDefaultItem() { return Items.BLAZE_POWDER; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, FlameKind.CRIMSON.id());
        builder.define(CHARGE, 0.0F);
    }

    @Override
    public void tick() {
        // Charged shots have their speed recomputed each tick from charge and age while keeping
        // their heading; near-zero velocity is skipped because it has no direction to normalise.
        if (charge() > 0.0F && this.getDeltaMovement().lengthSqr() > 1.0E-6) {
            this.setDeltaMovement(this.getDeltaMovement().normalize().scale(ChargedFlameShape.flightSpeed(charge(), this.tickCount)));
            // Marks the changed velocity to be sent to clients.
            if (!this.level().isClientSide) this.hasImpulse = true;
        }
        // Movement and collision run inside super.tick, so the discard checks below see the
        // post-move state.
        super.tick();
        // Server-side expiry: more than 80 ticks of age, or an owner that is gone, dead,
        // spectating or in another level.
        if (!this.level().isClientSide && (this.tickCount > 80
                || !(this.getOwner() instanceof ServerPlayer owner)
                || !owner.isAlive()
                || owner.isSpectator()
                || owner.level() != this.level())) {
            this.discard();
        }
        // Only uncharged shots leave a client trail, every second tick.
        if (this.level().isClientSide && charge() == 0.0F && this.tickCount % 2 == 0) {
            this.level().addParticle(FlameParticles.type(kind()), this.getX(), this.getY(), this.getZ(), 0.0, 0.015, 0.0);
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return canDamageTarget(target) && super.canHitEntity(target);
    }

    boolean canDamageTarget(Entity rawTarget) {
        // Hits on a model bone part are judged against the entity that owns the part.
        Entity target = ModelBonePartEntity.resolveParent(rawTarget);
        // Rejects targets that are not living, not attackable, the owner, or allied to the owner
        // either by team or by NPC profile.
        if (!(this.getOwner() instanceof ServerPlayer owner)
                || !owner.isAlive()
                || owner.isSpectator()
                || owner.level() != this.level()
                || !(target instanceof LivingEntity living)
                || living == owner
                || !living.isAlive()
                || living.isInvulnerable()
                || living.isSpectator()
                || owner.isAlliedTo(living)
                || NpcProfile.areCombatAllies(owner, living)
                || !owner.canAttack(living)) {
            return false;
        }
        // Players are hit only when the server allows PvP, the target is not in creative, and the
        // owner may harm them.
        if (living instanceof Player other
                && (!owner.server.isPvpAllowed()
                || other.isCreative()
                || !owner.canHarmPlayer(other))) {
            return false;
        }
        // The owner's own tamed or owned entities are never hit.
        return !(living instanceof OwnableEntity own)
                || !owner.getUUID().equals(own.getOwnerUUID());
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!(this.level() instanceof ServerLevel server) || !(this.getOwner() instanceof ServerPlayer owner)) return;
        Entity rawTarget = result.getEntity();
        Entity target = ModelBonePartEntity.resolveParent(rawTarget);
        // The raw entity is checked again because onHit can be reached without going through the
        // collision filter; fire-immune targets take nothing.
        if (canHitEntity(rawTarget) && !target.fireImmune()) {
            // Damage is the kind's shot damage times powerMultiplier, credited as a fireball from
            // this shot and its owner.
            if (target.hurt(server.damageSources().source(DamageTypes.FIREBALL, this, owner), kind().shotDamage() * powerMultiplier())
                    && target instanceof LivingEntity living) {
                // Ignition follows only when hurt reports that the damage landed.
                SpiritFlameBurnEffect.ignite(living, kind());
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Fire goes into the neighbouring block on the struck face, not into the struck block.
        this.placeFire(result.getBlockPos().relative(result.getDirection()), result.getDirection());
    }

    public boolean placeFire(BlockPos target, Direction clickedFace) {
        // Every check must pass before any change: live owner, block breaking enabled for flame
        // vessels, build rights, a special kind, a loaded in-bounds position, interaction and
        // item-use rights as if holding a flame vessel, and an empty non-fluid target.
        if (!(this.level() instanceof ServerLevel server)
                || !(this.getOwner() instanceof ServerPlayer owner)
                || !owner.isAlive()
                || owner.isSpectator()
                || owner.level() != server
                || !BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.FLAME_VESSELS)
                || !owner.getAbilities().mayBuild
                || !kind().special() || !server.hasChunkAt(target) || !server.isInWorldBounds(target)
                || !server.getWorldBorder().isWithinBounds(target) || !server.mayInteract(owner, target)
                || !owner.mayUseItemAt(target, clickedFace, new ItemStack(ModItems.FLAME_VESSEL.get()))
                || !server.getBlockState(target).isAir() || !server.getFluidState(target).isEmpty()) return false;
        BlockState state = kind().block().defaultBlockState();
        if (!state.canSurvive(server, target)) return false;
        // The snapshot is taken before setBlock so a cancelled place event can restore the earlier
        // state.
        BlockSnapshot snapshot = BlockSnapshot.create(server.dimension(), server, target);
        // Only clients are notified at first; neighbours are updated after the place event passes,
        // so a cancelled placement never triggers them.
        if (!server.setBlock(target, state, Block.UPDATE_CLIENTS)) return false;
        if (EventHooks.onBlockPlace(owner, snapshot, clickedFace)) {
            snapshot.restore();
            return false;
        }
        server.updateNeighborsAt(target, state.getBlock());
        return true;
    }

    @Override
    protected void onHit(HitResult result) {
        // Misses, repeat hits and removed shots do nothing.
        if (this.impacted || this.isRemoved() || result.getType() == HitResult.Type.MISS) return;
        this.impacted = true;
        // Charged shots take their whole impact from ChargedFlameImpact; uncharged ones fall
        // through to the usual entity and block hit handlers.
        if (charge() > 0.0F) ChargedFlameImpact.explode(this, result);
        else super.onHit(result);
        if (this.level() instanceof ServerLevel server) {
            // Uncharged shots and charged entity hits emit a burst here; a charged block hit does
            // not.
            if (charge() == 0.0F || result.getType() != HitResult.Type.BLOCK) {
                server.sendParticles(FlameParticles.type(kind()), result.getLocation().x, result.getLocation().y,
                        result.getLocation().z, 8 + (int) (charge() * 16.0F),
                        0.15 * powerMultiplier(),
                        0.15 * powerMultiplier(), 0.15 * powerMultiplier(), 0.02);
            }
            // A shot lasts for a single hit; it is removed on the server once handled.
            this.discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("FlameKind", kind().id());
        // Age is saved so the 80-tick lifetime resumes after a reload instead of restarting.
        tag.putInt("FlameAge", tickCount);
        tag.putFloat("FlameCharge", charge());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setKind(FlameKind.fromId(tag.getString("FlameKind")));
        // Negative saved ages are treated as 0.
        this.tickCount = Math.max(0, tag.getInt("FlameAge"));
        // Goes through setCharge, so a corrupt saved charge is clamped or zeroed.
        setCharge(tag.getFloat("FlameCharge"));
    }
}
