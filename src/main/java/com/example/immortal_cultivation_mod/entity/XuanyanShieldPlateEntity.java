/*
 * Keeps up to three shield plates per player circling their owner 120° apart. ensurePlates is
 * called on the server; it looks for the player's plates within 6 blocks, discards extra plates
 * that share an index and creates any that are missing. Each tick a plate moves to its orbit
 * point. On the server it discards itself when the owner is gone or dead, or when
 * CultivationShieldSpells.xuanyanPlateCount for that owner is not above its index. So a count of 2
 * keeps plates 0 and 1 and removes plate 2.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 三枚玄砚护盾，环绕主人旋转。
 */
public final class XuanyanShieldPlateEntity extends Entity {
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.defineId(XuanyanShieldPlateEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_INDEX = SynchedEntityData.defineId(XuanyanShieldPlateEntity.class, EntityDataSerializers.INT);

    public XuanyanShieldPlateEntity(EntityType<? extends XuanyanShieldPlateEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_INDEX, 0);
    }

    public UUID ownerId() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public int plateIndex() {
        // Clamped to 0–2 so the found array in ensurePlates is always indexed in bounds.
        return Math.max(0, Math.min(2, entityData.get(DATA_INDEX)));
    }

    private void configure(ServerPlayer owner, int index) {
        entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        entityData.set(DATA_INDEX, Math.max(0, Math.min(2, index)));
        updateOrbit(owner);
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        UUID ownerId = ownerId();
        // Clients also resolve the owner and orbit locally; only the server discards plates.
        Player owner = ownerId == null ? null : level().getPlayerByUUID(ownerId);
        if (!level().isClientSide && (owner == null || !owner.isAlive() || CultivationShieldSpells.xuanyanPlateCount(ownerId) <= plateIndex())) {
            discard();
            return;
        }
        if (owner != null) {
            updateOrbit(owner);
        }
    }

    private void updateOrbit(Player owner) {
        // Turns 0.045 radians per game tick, one lap in about 140 ticks, with each index offset by
        // a third of a circle.
        double angle = level().getGameTime() * 0.045D + plateIndex() * Math.PI * 2D / 3D;
        Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        // Circles at radius 1.15 around a point at 52% of the owner's height.
        Vec3 center = owner.position().add(0.0D, owner.getBbHeight() * 0.52D, 0.0D);
        Vec3 point = center.add(radial.scale(1.15D));
        setPos(point.x, point.y, point.z);
        // Yaw from atan2(-x, z) turns each plate to face outward along its radial direction.
        setYRot((float) Math.toDegrees(Math.atan2(-radial.x, radial.z)));
    }

    public static void ensurePlates(ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        AABB search = owner.getBoundingBox().inflate(6.0D);
        List<XuanyanShieldPlateEntity> existing = level.getEntitiesOfClass(
                XuanyanShieldPlateEntity.class,
                search,
                plate -> owner.getUUID().equals(plate.ownerId()));
        boolean[] found = new boolean[3];
        for (XuanyanShieldPlateEntity plate : existing) {
            int index = plate.plateIndex();
            // A second plate with an already-seen index is a duplicate and is removed.
            if (found[index]) {
                plate.discard();
            } else {
                found[index] = true;
            }
        }
        for (int index = 0; index < 3; index++) {
            if (!found[index]) {
                // Creation can return null, in which case that index is simply left empty.
                XuanyanShieldPlateEntity plate = ModEntities.XUANYAN_SHIELD_PLATE.get().create(level);
                if (plate != null) {
                    plate.configure(owner, index);
                    level.addFreshEntity(plate);
                }
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        // Index is clamped on load as well, so bad saved values map to 0 or 2.
        entityData.set(DATA_INDEX, Math.max(0, Math.min(2, tag.getInt("PlateIndex"))));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID ownerId = ownerId();
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        tag.putInt("PlateIndex", plateIndex());
    }

    /**
     * Neither pickable nor attackable, so plates do not catch crosshair hits or take attacks.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
