/*
 * A hovering, non-colliding marker that follows an ElementalTechniqueAreaEntity of kind
 * SHANBENG_YIN, sitting 0.03 blocks above it and looping a hover animation. The parent is tracked
 * two ways in synced data: a UUID that is saved under "Parent", and a runtime entity id that is
 * set to -1 on load. create fills both from the parent, and parentEntity looks the parent up by id
 * first, then by UUID on the server, storing the id it finds. On each server tick the seal snaps
 * to its parent, or discards itself if the parent is missing, dead or of another kind.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ShanbengSealEntity extends Entity implements GeoEntity {
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.shanbeng_seal.hover");
    /**
     * The UUID is the link that survives saving, since numeric entity ids are only valid for one
     * session.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PARENT_UUID = SynchedEntityData.defineId(
            ShanbengSealEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Synced so clients can look the parent up by id, because the UUID fallback only runs on the
     * server; -1 means not yet resolved.
     */
    private static final EntityDataAccessor<Integer> DATA_PARENT_ID = SynchedEntityData.defineId(
            ShanbengSealEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShanbengSealEntity(EntityType<? extends ShanbengSealEntity> type, Level level) {
        super(type, level);
        // These flags are set again in tick and readAdditionalSaveData, so they hold however the
        // seal was created.
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Returns null if the entity type cannot create an instance; the seal is positioned but not
     * added to the level here.
     */
    public static ShanbengSealEntity create(ServerLevel level, ElementalTechniqueAreaEntity parent) {
        ShanbengSealEntity seal = ModEntities.SHANBENG_SEAL.get().create(level);
        if (seal == null) {
            return null;
        }
        seal.entityData.set(DATA_PARENT_UUID, Optional.of(parent.getUUID()));
        seal.entityData.set(DATA_PARENT_ID, parent.getId());
        // Same 0.03 lift that tick uses, so the seal is in place from its first frame.
        seal.moveTo(parent.getX(), parent.getY() + 0.03D, parent.getZ(), 0.0F, 0.0F);
        return seal;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PARENT_UUID, Optional.empty());
        builder.define(DATA_PARENT_ID, -1);
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);
        // Only the server checks the parent and moves the seal; clients get the position through
        // normal entity sync.
        if (this.level() instanceof ServerLevel) {
            Entity parent = parentEntity();
            // A parent that has died, been unloaded or become another kind ends the seal at once,
            // so seals never outlive their area.
            if (!(parent instanceof ElementalTechniqueAreaEntity area) || !area.isAlive()
                    || area.kind() != ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN) {
                this.discard();
                return;
            }
            this.entityData.set(DATA_PARENT_ID, area.getId());
            this.moveTo(area.getX(), area.getY() + 0.03D, area.getZ(), 0.0F, 0.0F);
        }
    }

    public Entity parentEntity() {
        // The id lookup comes first because it works on both sides; after a reload the id is -1
        // and this lookup finds nothing.
        Entity parent = this.level().getEntity(this.entityData.get(DATA_PARENT_ID));
        UUID parentUuid = parentUuid();
        // UUID fallback runs only on the server; a hit rewrites the synced id so later lookups,
        // including on clients, succeed by id.
        if (parent == null && this.level() instanceof ServerLevel serverLevel && parentUuid != null) {
            parent = serverLevel.getEntity(parentUuid);
            if (parent != null) {
                this.entityData.set(DATA_PARENT_ID, parent.getId());
            }
        }
        return parent;
    }

    public UUID parentUuid() {
        return this.entityData.get(DATA_PARENT_UUID).orElse(null);
    }

    /**
     * False for a null argument and for a seal that has no parent UUID.
     */
    public boolean belongsTo(UUID parentUuid) {
        return parentUuid != null && parentUuid.equals(this.parentUuid());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID parentUuid = this.parentUuid();
        if (parentUuid != null) {
            tag.putUUID("Parent", parentUuid);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_PARENT_UUID, tag.hasUUID("Parent") ? Optional.of(tag.getUUID("Parent")) : Optional.empty());
        // Entity ids do not carry over between sessions, so the id is cleared and the next server
        // tick re-resolves it through the UUID.
        this.entityData.set(DATA_PARENT_ID, -1);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Zero-tick transition and an unconditional handler, so the hover loop plays for the
        // seal's whole life.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(HOVER)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
