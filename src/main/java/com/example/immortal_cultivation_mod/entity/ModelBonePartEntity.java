package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** Collision part of a multi-part entity that follows one named model bone; damage goes to the parent. */
public class ModelBonePartEntity<T extends Entity> extends PartEntity<T> {
    /**
     * Bone this part follows; the part itself never reads it.
     */
    private final String boneName;
    private EntityDimensions size;
    private boolean placed;

    public ModelBonePartEntity(T parent, String boneName, float width, float height) {
        super(parent);
        this.boneName = boneName;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Returns the multi-part parent of a part, or the entity itself. */
    public static Entity resolveParent(Entity entity) {
        Entity resolved = entity;
        // Loops so that a part whose parent is itself a part still resolves to the root entity. An
        // entity that is not a part comes back unchanged.
        while (resolved instanceof PartEntity<?> part) {
            resolved = part.getParent();
        }
        return resolved;
    }

    /** Returns the living entity a hit entity stands for, or null when it is not living. */
    public static LivingEntity resolveLiving(Entity entity) {
        return resolveParent(entity) instanceof LivingEntity living ? living : null;
    }

    public String boneName() {
        return boneName;
    }

    public void resize(float width, float height) {
        size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Places the box so that its centre lies on the given point. */
    public void moveCenterTo(Vec3 center) {
        // On the first placement there is no real previous position, so the old position is set to
        // the new feet. The client then does not interpolate from wherever the part was created.
        Vec3 old = placed ? position() : center.subtract(0.0D, size.height() / 2.0D, 0.0D);
        placed = true;
        // setPos takes the feet, so half the height is taken off. Example: a 2-high box centred at
        // y 10 has its feet at 9.
        setPos(center.x, center.y - size.height() / 2.0D, center.z);
        // The previous-tick fields are set to the last spot so rendering interpolates from there
        // to the new one.
        xo = xOld = old.x;
        yo = yOld = old.y;
        zo = zOld = old.z;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Covers a call made before this constructor has assigned size.
        return size == null ? super.getDimensions(pose) : size;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part holds no health; the hit counts only if the parent accepts it.
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        // Once the parent dies, its parts can no longer be aimed at.
        return getParent().isAlive();
    }

    @Override
    public boolean shouldBeSaved() {
        // A part is never written to disk on its own.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
