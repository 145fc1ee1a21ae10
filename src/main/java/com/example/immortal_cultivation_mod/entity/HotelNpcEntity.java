/*
 * Keeps an NPC inside a hotel once it has been bound to that hotel's bounding box and home
 * position. On the server each tick makes sure the hotelkeeper profile is set, then keeps the
 * boundary. Keeping the boundary means restoring the home restriction, sending navigation targets
 * that lie outside the inset area back home, and teleporting the NPC home if it leaves the
 * footprint or drifts more than one block beyond the box's height range. The binding is saved only
 * while bound. Loading rebuilds the restriction, because the restriction itself is not stored.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class HotelNpcEntity extends FanrenNpcEntity {
    private static final String HOTEL_BOUND_TAG = "HotelStructureBound";
    private static final String HOTEL_KEY_TAG = "HotelStructureKey";

    /**
     * These defaults stay in place until bindToHotel is called or bound data is loaded.
     */
    private String hotelInstanceKey = "";
    private BlockPos hotelHome = BlockPos.ZERO;
    private int hotelMinX;
    private int hotelMinY;
    private int hotelMinZ;
    private int hotelMaxX;
    private int hotelMaxY;
    private int hotelMaxZ;
    private boolean hotelBound;

    public HotelNpcEntity(EntityType<? extends HotelNpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            NpcProfile.ensureHotelkeeper(this);
            this.maintainHotelBoundary();
        }
    }

    public void bindToHotel(String key, BoundingBox bounds, BlockPos home) {
        // A null key is stored as an empty string, so later equals calls never touch null.
        this.hotelInstanceKey = key == null ? "" : key;
        this.hotelHome = home.immutable();
        this.hotelMinX = bounds.minX();
        this.hotelMinY = bounds.minY();
        this.hotelMinZ = bounds.minZ();
        this.hotelMaxX = bounds.maxX();
        this.hotelMaxY = bounds.maxY();
        this.hotelMaxZ = bounds.maxZ();
        this.hotelBound = true;
        this.applyHotelRestriction();
        // Marks the NPC persistent so a bound hotelkeeper is kept rather than despawned.
        this.setPersistenceRequired();
    }

    public boolean isHotelBound() {
        return this.hotelBound;
    }

    public boolean isBoundToHotel(String key) {
        // Requires both a binding and an exact key match.
        return this.hotelBound && this.hotelInstanceKey.equals(key);
    }

    private void applyHotelRestriction() {
        if (!this.hotelBound) {
            return;
        }
        int interiorWidth = this.hotelMaxX - this.hotelMinX + 1;
        int interiorDepth = this.hotelMaxZ - this.hotelMinZ + 1;
        // Uses integer division. A 15 by 11 box gives 11 / 2 - 2 = 3; small hotels are floored at
        // a radius of 2.
        int horizontal = Math.max(2, Math.min(interiorWidth, interiorDepth) / 2 - 2);
        int centerX = (this.hotelMinX + this.hotelMaxX) / 2;
        int centerZ = (this.hotelMinZ + this.hotelMaxZ) / 2;
        // The center comes from the box's X and Z midpoints; its height is the home's Y.
        this.restrictTo(new BlockPos(centerX, this.hotelHome.getY(), centerZ), horizontal);
    }

    private void maintainHotelBoundary() {
        if (!this.hotelBound) {
            return;
        }

        // Reapplies the home restriction if something has cleared it.
        if (!this.hasRestriction()) {
            this.applyHotelRestriction();
        }

        BlockPos target = this.getNavigation().getTargetPos();
        // An inset of 1 makes targets on the outermost ring of the box count as outside, so the
        // NPC is sent back home.
        if (target != null && !this.insideHotel(target, 1)) {
            this.getNavigation().stop();
            this.getNavigation().moveTo(this.hotelHome.getX() + 0.5, this.hotelHome.getY(), this.hotelHome.getZ() + 0.5, 0.8);
        }

        // The footprint check uses no inset; the height check allows one block of slack above and
        // below the box.
        if (!this.insideHotel(this.blockPosition(), 0) || this.getY() < this.hotelMinY - 1.0 || this.getY() > this.hotelMaxY + 1.0) {
            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);
            // The home is clamped into the box and centred on its block, so the teleport lands
            // inside even if the home lies outside the bounds.
            this.teleportTo(
                    Mth.clamp(this.hotelHome.getX() + 0.5, this.hotelMinX + 0.5, this.hotelMaxX + 0.5),
                    this.hotelHome.getY(),
                    Mth.clamp(this.hotelHome.getZ() + 0.5, this.hotelMinZ + 0.5, this.hotelMaxZ + 0.5)
            );
        }
    }

    private boolean insideHotel(BlockPos pos, int inset) {
        // The inset is clamped so that min never passes max; for example, a box one block wide
        // keeps that single column.
        int minX = Math.min(this.hotelMaxX, this.hotelMinX + inset);
        int minZ = Math.min(this.hotelMaxZ, this.hotelMinZ + inset);
        int maxX = Math.max(this.hotelMinX, this.hotelMaxX - inset);
        int maxZ = Math.max(this.hotelMinZ, this.hotelMaxZ - inset);
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unbound NPCs write nothing here, and a missing flag reads back as false.
        if (!this.hotelBound) {
            return;
        }
        tag.putBoolean(HOTEL_BOUND_TAG, true);
        tag.putString(HOTEL_KEY_TAG, this.hotelInstanceKey);
        tag.putLong("HotelHome", this.hotelHome.asLong());
        tag.putInt("HotelMinX", this.hotelMinX);
        tag.putInt("HotelMinY", this.hotelMinY);
        tag.putInt("HotelMinZ", this.hotelMinZ);
        tag.putInt("HotelMaxX", this.hotelMaxX);
        tag.putInt("HotelMaxY", this.hotelMaxY);
        tag.putInt("HotelMaxZ", this.hotelMaxZ);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.hotelBound = tag.getBoolean(HOTEL_BOUND_TAG);
        if (!this.hotelBound) {
            return;
        }
        this.hotelInstanceKey = tag.getString(HOTEL_KEY_TAG);
        this.hotelHome = BlockPos.of(tag.getLong("HotelHome"));
        this.hotelMinX = tag.getInt("HotelMinX");
        this.hotelMinY = tag.getInt("HotelMinY");
        this.hotelMinZ = tag.getInt("HotelMinZ");
        this.hotelMaxX = tag.getInt("HotelMaxX");
        this.hotelMaxY = tag.getInt("HotelMaxY");
        this.hotelMaxZ = tag.getInt("HotelMaxZ");
        // The restriction is not saved, so it is recomputed from the loaded bounds.
        this.applyHotelRestriction();
    }
}
