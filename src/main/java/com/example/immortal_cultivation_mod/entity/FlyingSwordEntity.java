/*
 * Runs a sword entity with two modes, chosen by the synced SHOT and STUCK flags. An unshot sword
 * skips projectile physics: each tick it either follows its rider's look or eases toward a fan
 * slot behind its owner's shoulders. Once shoot is called it falls under gravity like a vanilla
 * projectile, deals the item's damage on hit, and sticks where it strikes a block. On the server a
 * stuck sword is offered to QiPouchStorage for recall each tick, after ManifestedWeaponItem gets a
 * chance to expire it. The static case helpers find controlled swords by their saved owner UUID
 * within 64 blocks and cap them at six.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.flame.FlameWeaponEffects;
import com.example.immortal_cultivation_mod.item.FlyingSwordItem;
import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A sword held aloft by its owner's Qi. Controlled swords hover beside the owner or carry a rider
 * along the rider's look; shot swords fall as a thrown trident does, wound what they hit and stick in
 * blocks until recalled to their Qi Pouch.
 */
public class FlyingSwordEntity extends ThrowableItemProjectile {
    /**
     * Once set by shoot, this flag removes the sword from controlled(), blocks boarding and
     * picking, and hands movement to the vanilla projectile tick.
     */
    private static final EntityDataAccessor<Boolean> SHOT =
            SynchedEntityData.defineId(FlyingSwordEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set on the server when a shot sword hits a block. From then on tick does nothing beyond
     * baseTick and the recall check.
     */
    private static final EntityDataAccessor<Boolean> STUCK =
            SynchedEntityData.defineId(FlyingSwordEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The distance the player's bounding box is inflated by when searching for controlled swords.
     */
    private static final double CONTROL_RANGE = 64.0D;
    /**
     * The most unshot swords a player may have out for releaseControlledFromCase.
     */
    private static final int MAX_RELEASED = 6;
    /**
     * Blocks per tick a rider moves while pressing forward, before the item's flight-speed
     * multiplier is applied.
     */
    private static final double RIDE_SPEED = 0.6D;

    /**
     * Kept apart from the projectile owner and saved as SwordOwner, because controlled() matches
     * on this UUID.
     */
    private UUID ownerId;
    /**
     * The fan position index. Each step adds 12 degrees around the owner and 0.15 blocks of
     * height.
     */
    private int slot;

    public FlyingSwordEntity(EntityType<? extends FlyingSwordEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public FlyingSwordEntity(Level level, Player owner, Vec3 position) {
        this(ModEntities.FLYING_SWORD.get(), level);
        this.setOwner(owner);
        // Both owner references are set, because getOwner drives flight, boarding and damage while
        // ownerId drives the case helpers.
        this.ownerId = owner.getUUID();
        this.setPos(position.x, position.y, position.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SHOT, false);
        builder.define(STUCK, false);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.FLYING_SWORD.get();
    }

    /** Weapons a cultivator can send flying: flying swords, manifested swords and plain swords. */
    public static boolean isFlyingWeapon(ItemStack stack) {
        // An empty stack is never a flying weapon, and releaseControlledFromCase stops at the
        // first stack that fails this test.
        return !stack.isEmpty() && (stack.getItem() instanceof FlyingSwordItem || stack.getItem() instanceof SwordItem);
    }

    /** Takes every sword the player controls nearby out of the world and returns their items. */
    public static List<ItemStack> collectControlledForCase(Player player) {
        List<ItemStack> collected = new ArrayList<>();
        for (FlyingSwordEntity sword : controlled(player)) {
            // Each sword gives back exactly one item, whatever count its stack held.
            collected.add(sword.getItem().copyWithCount(1));
            // Riders are dismounted first, so nobody is left mounted on a removed entity.
            sword.ejectPassengers();
            sword.discard();
        }
        return collected;
    }

    /** Launches the first stored weapons as hovering swords; returns how many left the case. */
    public static int releaseControlledFromCase(Player player, List<ItemStack> stored) {
        // Free room is six minus the swords already out. With four out, only the first two stored
        // weapons can leave; with six or more, room is zero or less and nothing is released.
        int room = MAX_RELEASED - controlled(player).size();
        int released = 0;
        for (ItemStack weapon : stored) {
            // The loop stops at the first weapon that cannot fly instead of skipping it, so the
            // return value always counts a run of weapons from the front of the list.
            if (released >= room || !isFlyingWeapon(weapon)) break;
            // New swords appear 1.6 blocks above the player's feet.
            FlyingSwordEntity sword = new FlyingSwordEntity(player.level(), player, player.position().add(0.0D, 1.6D, 0.0D));
            sword.setItem(weapon.copyWithCount(1));
            sword.slot = released;
            // A sword that the level refuses to add ends the loop and is not counted.
            if (!player.level().addFreshEntity(sword)) break;
            released++;
        }
        return released;
    }

    private static List<FlyingSwordEntity> controlled(Player player) {
        // Swords are matched by the stored UUID rather than by getOwner, and shot swords are left
        // out.
        return player.level().getEntitiesOfClass(FlyingSwordEntity.class, player.getBoundingBox().inflate(CONTROL_RANGE),
                sword -> player.getUUID().equals(sword.ownerId) && !sword.isShot());
    }

    public boolean isShot() {
        return this.entityData.get(SHOT);
    }

    public boolean isStuck() {
        return this.entityData.get(STUCK);
    }

    public UUID getOwnerUuid() {
        return ownerId;
    }

    /** The single weapon that goes back into the pouch when this sword is recalled. */
    public ItemStack pouchRecallStack() {
        return getItem().copyWithCount(1);
    }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        super.shoot(x, y, z, velocity, inaccuracy);
        // Turning gravity on here is what gives shot swords their falling arc.
        this.setNoGravity(false);
        this.entityData.set(SHOT, true);
    }

    @Override
    protected double getDefaultGravity() {
        // Shot swords lose 0.05 blocks per tick of vertical speed.
        return 0.05D;
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            // The expiry check comes first; when it reports true the tick ends there.
            if (ManifestedWeaponItem.expireFlyingSword(this)) return;
            // A sword left stuck in a block goes back to its linked pouch once the owner is near.
            if (isStuck() && QiPouchStorage.tryRecallFlyingSword(this)) {
                this.discard();
                return;
            }
        }
        // A sword in flight runs the vanilla projectile tick, which handles movement, collision
        // and the hit callbacks.
        if (isShot() && !isStuck()) {
            super.tick();
            return;
        }
        // Controlled and stuck swords run only the base entity tick, skipping projectile movement
        // and collision.
        this.baseTick();
        if (isStuck()) return;
        Vec3 motion = getControlledMotion();
        this.setDeltaMovement(motion);
        this.move(MoverType.SELF, motion);
        // The sword turns only when it moves more than 0.01 blocks per tick sideways, so a
        // hovering sword keeps its heading instead of spinning.
        if (motion.horizontalDistanceSqr() > 1.0E-4D) {
            this.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        }
    }

    private Vec3 getControlledMotion() {
        // Swift flight comes from WeaponRestrictionSystem.flyingSpeedMultiplier. Any backward or
        // zero forward input stops the sword in place.
        if (this.getControllingPassenger() instanceof Player rider) {
            // Riders steer by looking; forward input flies, no input hovers, the sword's swift flight speeds it.
            return rider.zza > 0.0F ? rider.getLookAngle().scale(RIDE_SPEED * WeaponRestrictionSystem.flyingSpeedMultiplier(getItem())) : Vec3.ZERO;
        }
        Entity owner = getOwner();
        // Without an owner, speed shrinks to 80% each tick, for example 1.0, then 0.8, then 0.64,
        // until the sword drifts to a stop.
        if (owner == null) return this.getDeltaMovement().scale(0.8D);
        // Idle swords fan out behind the owner's shoulders and ease toward their spot.
        double angle = Math.toRadians(owner.getYRot() + 150.0D + slot * 12.0D);
        // Slot 0 sits 150 degrees past the owner's yaw and slot 1 at 162 degrees, both 1.2 blocks
        // out, at the owner's height plus 0.3 blocks plus 0.15 blocks per slot.
        Vec3 spot = owner.position().add(-Math.sin(angle) * 1.2D, owner.getBbHeight() + 0.3D + slot * 0.15D, Math.cos(angle) * 1.2D);
        // Each tick closes a quarter of the remaining gap, so a sword 4 blocks from its spot moves
        // 1 block, then 0.75.
        return spot.subtract(this.position()).scale(0.25D);
    }

    /** The owner boards a hovering sword; sneaking gets off it as off any mount. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Shot swords, players other than the owner, and sneaking players all pass, so sneaking
        // never mounts a sword.
        if (isShot() || player != this.getOwner() || player.isShiftKeyDown()) return InteractionResult.PASS;
        if (this.level().isClientSide) return InteractionResult.SUCCESS;
        // Only the server starts riding; CONSUME is returned only when mounting succeeds.
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // The first passenger steers only if it is a living entity; getControlledMotion further
        // requires a player.
        return this.getFirstPassenger() instanceof LivingEntity rider ? rider : null;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) return;
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // A sword never damages its own owner and passes on without bouncing.
        if (target == this.getOwner()) return;
        // Damage comes from the item's attack value; zero or below falls back to 4.0.
        float damage = (float) QiInfusedWeapon.baseAttackDamage(getItem());
        // The sword's own forged and flame effects follow the hit, as for a swing of it.
        FlameWeaponEffects.hurtWithWeapon(getItem(), target, this.damageSources().thrown(this, this.getOwner()),
                damage <= 0.0F ? 4.0F : damage);
        // Reverses the sword and cuts its speed to a tenth, so it rebounds off the target instead
        // of passing through.
        this.setDeltaMovement(this.getDeltaMovement().scale(-0.1D));
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (this.level().isClientSide) return;
        Vec3 at = result.getLocation();
        // The sword snaps to the exact impact point and stops, and STUCK makes tick leave it
        // there.
        this.setPos(at.x, at.y, at.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.entityData.set(STUCK, true);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Sword", getItem().saveOptional(this.registryAccess()));
        tag.putBoolean("Shot", isShot());
        tag.putBoolean("Stuck", isStuck());
        tag.putInt("Slot", slot);
        if (ownerId != null) tag.putUUID("SwordOwner", ownerId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ItemStack sword = ItemStack.parseOptional(this.registryAccess(), tag.getCompound("Sword"));
        // An empty or missing Sword entry keeps the default flying sword item.
        if (!sword.isEmpty()) setItem(sword);
        this.entityData.set(SHOT, tag.getBoolean("Shot"));
        this.entityData.set(STUCK, tag.getBoolean("Stuck"));
        this.slot = tag.getInt("Slot");
        // A save without SwordOwner leaves the sword unmatched by controlled(), so the case
        // helpers cannot collect it.
        this.ownerId = tag.hasUUID("SwordOwner") ? tag.getUUID("SwordOwner") : null;
    }

    @Override
    public boolean isPickable() {
        // Only unshot swords can be targeted by the crosshair, which is how a player reaches
        // interact to board one.
        return !isShot();
    }
}
