/*
 * Places non-interactive vine entities in a fixed ring around an elemental technique area of the
 * Wanteng kind, each vine identified by an index from 0 to 5. The create method records the parent
 * UUID and index in synced data and snaps the vine to its anchor. Each server tick re-anchors the
 * vine, or removes it once the parent is missing, dead or of another kind. The synced index lets
 * clients pick the matching swing animation. The index is wrapped with floorMod wherever it is
 * written or read, so array lookups stay in range.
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

public final class WantengVineEntity extends Entity implements GeoEntity {
    public static final int VINE_COUNT = 6;
    /**
     * Horizontal x and z offsets from the parent, one row per vine index.
     */
    private static final double[][] OFFSETS = {
            {-3.25D, -1.35D}, {-1.55D, 2.75D}, {1.65D, 3.15D},
            {3.35D, 0.55D}, {2.05D, -2.85D}, {-0.85D, -3.45D}
    };
    /**
     * The looping swing animation for each vine index, in the same order as the offsets.
     */
    private static final RawAnimation[] SWING_ANIMATIONS = {
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_0"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_1"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_2"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_3"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_4"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_5")
    };
    /**
     * Both values are synced so the client-side animation controller can read the index.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PARENT =
            SynchedEntityData.defineId(WantengVineEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_VINE_INDEX =
            SynchedEntityData.defineId(WantengVineEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WantengVineEntity(EntityType<? extends WantengVineEntity> type, Level level) {
        super(type, level);
        // The tick method and loading repeat these flags, so a vine never falls or collides.
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public static WantengVineEntity create(ServerLevel level, ElementalTechniqueAreaEntity parent, int vineIndex) {
        WantengVineEntity vine = ModEntities.WANTENG_VINE.get().create(level);
        // The factory can return null, and callers receive null in that case.
        if (vine == null) return null;
        vine.entityData.set(DATA_PARENT, Optional.of(parent.getUUID()));
        // Wrapping example: an index of -1 becomes 5 and an index of 7 becomes 1.
        vine.entityData.set(DATA_VINE_INDEX, Math.floorMod(vineIndex, VINE_COUNT));
        // Positioning before the vine is returned lets it spawn already at its anchor.
        vine.updateAnchorPosition(parent);
        return vine;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PARENT, Optional.empty());
        builder.define(DATA_VINE_INDEX, 0);
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;
        // Motion is zeroed so the only source of position is the anchoring below.
        this.setDeltaMovement(Vec3.ZERO);
        // Clients stop here and follow the positions the server sends.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        UUID parentId = parentId();
        Entity parent = parentId == null ? null : serverLevel.getEntity(parentId);
        if (parent instanceof ElementalTechniqueAreaEntity area
                && area.isAlive()
                && area.kind() == ElementalTechniqueAreaEntity.Kind.WANTENG_JIAOSHA) {
            updateAnchorPosition(area);
        } else {
            // Removes the vine when the parent cannot be found in this level, is dead, or is of
            // another kind.
            this.discard();
        }
    }

    private void updateAnchorPosition(ElementalTechniqueAreaEntity parent) {
        double[] offset = OFFSETS[vineIndex()];
        // Spread the vines wider around the parent area once it is fully charged.
        double reach = parent.fullyCharged() ? 1.18D : 1.0D;
        // Example: index 0 when fully charged sits at x -3.835, z -1.593, 0.03 above the parent.
        // Its yaw is atan2(3.25, -1.35), about 112.6 degrees.
        this.moveTo(parent.getX() + offset[0] * reach,
                parent.getY() + 0.03D,
                parent.getZ() + offset[1] * reach,
                (float) Math.toDegrees(Math.atan2(-offset[0], offset[1])), 0.0F);
    }

    public UUID parentId() {
        return entityData.get(DATA_PARENT).orElse(null);
    }

    public boolean belongsTo(UUID parentId) {
        // A null argument or a vine with no parent never matches.
        return parentId != null && parentId.equals(parentId());
    }

    public int vineIndex() {
        // The value is wrapped again on read, so even an out-of-range stored value indexes the
        // arrays safely.
        return Math.floorMod(entityData.get(DATA_VINE_INDEX), VINE_COUNT);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID parentId = parentId();
        if (parentId != null) tag.putUUID("Parent", parentId);
        tag.putInt("VineIndex", vineIndex());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing index reads as 0, and a missing parent leaves the vine to be removed on its
        // next server tick.
        entityData.set(DATA_PARENT, tag.hasUUID("Parent") ? Optional.of(tag.getUUID("Parent")) : Optional.empty());
        entityData.set(DATA_VINE_INDEX, Math.floorMod(tag.getInt("VineIndex"), VINE_COUNT));
        // These flags are set again after loading so a restored vine is still weightless and
        // non-solid.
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
        // Uses a zero-tick transition and loops the animation picked by this vine's index.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(SWING_ANIMATIONS[vineIndex()])));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
