/*
 * Spawns and runs a short-lived portal that carries its owning player between the cosmic void
 * dimension and a remembered return location. openFor checks the player's cultivation stage,
 * removes the player's older portals, and spawns a new one a few blocks ahead. Each server tick
 * draws particles, then removes the portal on timeout or when the owner is gone, and after a short
 * delay calls travel once the owner's box touches it. Entering stores a return point and a
 * per-player landing anchor in the player's persistent data; leaving reads them back.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.world.CosmicVoidGravity;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A temporary, owner-bound rift. Its root marks the portal base and its plane faces the player.
 */
public final class CosmicVoidPortalEntity extends Entity {
    /**
     * Portal lifespan in ticks; tick discards the portal once tickCount reaches this value.
     */
    public static final int LIFETIME_TICKS = 200;

    /**
     * Ticks after spawning during which overlap with the owner does not trigger travel.
     */
    private static final int ACTIVATION_DELAY_TICKS = 8;
    /**
     * findSafeSurface checks rings every SEARCH_STEP blocks out to this radius, so rings 0, 8, 16
     * … 64 make nine rings in all.
     */
    private static final int SEARCH_RADIUS = 64;
    private static final int SEARCH_STEP = 8;
    private static final int FALLBACK_PLATFORM_Y = 80;
    /**
     * Void X/Z equal the player's X/Z times this factor, so a player at x = 1000 is searched
     * around x = 200.
     */
    private static final double COSMIC_COORDINATE_SCALE = 0.2D;
    private static final double PORTAL_HEIGHT = 4.5D;
    private static final DustParticleOptions RIFT_DUST =
            new DustParticleOptions(new Vector3f(0.58F, 0.20F, 1.0F), 1.15F);

    /**
     * These keys live in the player's persistent data, not in the portal, so they outlive any
     * single portal.
     */
    private static final String RETURN_DIMENSION_TAG = "ImmortalCultivationCosmicVoidReturnDimension";
    private static final String RETURN_X_TAG = "ImmortalCultivationCosmicVoidReturnX";
    private static final String RETURN_Y_TAG = "ImmortalCultivationCosmicVoidReturnY";
    private static final String RETURN_Z_TAG = "ImmortalCultivationCosmicVoidReturnZ";
    private static final String RETURN_YAW_TAG = "ImmortalCultivationCosmicVoidReturnYaw";
    private static final String RETURN_PITCH_TAG = "ImmortalCultivationCosmicVoidReturnPitch";
    private static final String ANCHOR_X_TAG = "ImmortalCultivationCosmicVoidAnchorX";
    private static final String ANCHOR_Y_TAG = "ImmortalCultivationCosmicVoidAnchorY";
    private static final String ANCHOR_Z_TAG = "ImmortalCultivationCosmicVoidAnchorZ";

    /**
     * Holds the owner's UUID. It is empty until openFor sets it or a save containing "Owner" is
     * loaded.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(CosmicVoidPortalEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * The same physics flags are set again on every tick.
     */
    public CosmicVoidPortalEntity(EntityType<? extends CosmicVoidPortalEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Entry point for opening a portal. It needs a stage index at least that of the fixed stage
     * name below, and it spawns the portal in the player's current level.
     */
    public static void openFor(ServerPlayer player) {
        int currentStage = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        int requiredStage = CultivationLevels.getStageIndex("\u5316\u795e\u524d\u671f");
        if (currentStage < requiredStage) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.cosmic_void_portal.requires_huashen"), true);
            return;
        }

        // Before spawning a new portal, discards every portal this player owns in every level the
        // server holds.
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CosmicVoidPortalEntity existing && existing.isOwnedBy(player)) {
                    existing.discard();
                }
            }
        }

        ServerLevel level = player.serverLevel();
        CosmicVoidPortalEntity portal = ModEntities.COSMIC_VOID_PORTAL.get().create(level);
        if (portal == null) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.cosmic_void_portal.unavailable"), true);
            return;
        }

        // Flattens the look vector to the horizontal plane. If the player looks straight up or
        // down, its length is near zero, so the direction is rebuilt from yaw using the same
        // formula as riftNormal.
        Vec3 horizontalLook = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (horizontalLook.lengthSqr() < 0.00001D) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            horizontalLook = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        } else {
            horizontalLook = horizontalLook.normalize();
        }
        // Places the portal 3.35 blocks ahead horizontally at the player's own feet height. With
        // yaw copied from the player, its normal points along the player's facing.
        Vec3 spawn = player.position().add(horizontalLook.scale(3.35D));
        // The owner must be set before the entity is added so that its first tick finds an owner.
        portal.entityData.set(DATA_OWNER, Optional.of(player.getUUID()));
        portal.setPos(spawn.x, player.getY(), spawn.z);
        portal.setYRot(player.getYRot());
        level.addFreshEntity(portal);
        level.playSound(null, portal.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS,
                1.15F, 1.18F);
        portal.emitOpeningVfx(level);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.cosmic_void_portal.opened"), true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
    }

    @Override
    public void tick() {
        // Flags are reapplied here so they hold even if something changes them between ticks.
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;
        if (this.level().isClientSide) {
            return;
        }
        // The lifetime check comes before the owner check, so an expired portal is removed without
        // looking up the owner.
        if (this.tickCount >= LIFETIME_TICKS) {
            this.discard();
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        emitAmbientVfx(level);

        // owner is null when the stored UUID is empty or that player is not online, and either
        // case removes the portal.
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }
        if (this.tickCount < ACTIVATION_DELAY_TICKS) {
            return;
        }
        // The portal box is widened by 0.28 on X and Z only, so a touch is detected slightly
        // outside its sides. The portal is discarded after one crossing, even if travel stopped
        // early.
        if (owner.getBoundingBox().intersects(this.getBoundingBox().inflate(0.28D, 0.0D, 0.28D))) {
            travel(owner);
            this.discard();
        }
    }

    /**
     * Direction depends only on the player's current dimension: inside the cosmic void it returns,
     * and anywhere else it enters the void.
     */
    private void travel(ServerPlayer player) {
        ServerLevel sourceLevel = player.serverLevel();
        boolean toLegacyOverworld = sourceLevel.dimension().equals(CosmicVoidGravity.DIMENSION);
        ServerLevel targetLevel;
        Vec3 targetPosition;
        float targetYaw;
        float targetPitch;

        if (toLegacyOverworld) {
            ReturnPoint returnPoint = readReturnPoint(player);
            targetLevel = returnPoint.level();
            targetPosition = returnPoint.position();
            targetYaw = returnPoint.yaw();
            targetPitch = returnPoint.pitch();
        } else {
            // If the void dimension is not loaded on this server, travel shows a message and
            // returns before anything is stored or moved.
            targetLevel = player.server.getLevel(CosmicVoidGravity.DIMENSION);
            if (targetLevel == null) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.cosmic_void_portal.unavailable"), true);
                return;
            }
            // The anchor is computed before storeReturnPoint and before teleporting, because both
            // read the player's position in the source level.
            BlockPos anchor = getOrCreateCosmicAnchor(player, targetLevel);
            storeReturnPoint(player);
            // Lands at the bottom centre of the anchor block, for example anchor (200, 64, -40)
            // gives (200.5, 64.0, -39.5).
            targetPosition = Vec3.atBottomCenterOf(anchor);
            targetYaw = player.getYRot();
            targetPitch = player.getXRot();
        }

        sourceLevel.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.80F, 0.72F);
        // Crossing effects play at the portal in the source level before the player leaves.
        emitCrossingVfx(sourceLevel);

        player.teleportTo(targetLevel, targetPosition.x, targetPosition.y, targetPosition.z,
                Set.of(), targetYaw, targetPitch);
        // Clears momentum and fall distance after the jump so neither carries over. hurtMarked
        // makes the server send the zeroed velocity to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.hurtMarked = true;

        targetLevel.playSound(null, BlockPos.containing(targetPosition), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.90F, 1.18F);
        targetLevel.sendParticles(ParticleTypes.PORTAL, targetPosition.x, targetPosition.y + 0.9D,
                targetPosition.z, 72, 0.68D, 1.25D, 0.68D, 0.075D);
        targetLevel.sendParticles(RIFT_DUST, targetPosition.x, targetPosition.y + 1.0D,
                targetPosition.z, 28, 0.62D, 1.15D, 0.62D, 0.018D);
        // Builds either the "…cosmic_void_portal.returned" or the "…cosmic_void_portal.entered"
        // key from a shared prefix.
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod"
                        + (toLegacyOverworld ? ".cosmic_void_portal.returned" : ".cosmic_void_portal.entered")), true);
    }

    /**
     * Sends a one-time burst from openFor. 72 particles fill the plane across about ±1.075 blocks
     * of width, then 32 line its left and right edges at 0.72 to 1.06 blocks from the centre.
     * Every third edge particle is an end rod, which makes 11 of the 32.
     */
    private void emitOpeningVfx(ServerLevel level) {
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        for (int i = 0; i < 72; i++) {
            double side = (this.random.nextDouble() - 0.5D) * 2.15D;
            double y = 0.06D + this.random.nextDouble() * (PORTAL_HEIGHT - 0.12D);
            double offset = (this.random.nextDouble() - 0.5D) * 0.32D;
            Vec3 point = riftPoint(right, normal, side, y, offset);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 1,
                    right.x * (this.random.nextDouble() - 0.5D) * 0.20D,
                    (this.random.nextDouble() - 0.35D) * 0.12D,
                    right.z * (this.random.nextDouble() - 0.5D) * 0.20D, 0.045D);
        }
        for (int i = 0; i < 32; i++) {
            double direction = this.random.nextBoolean() ? -1.0D : 1.0D;
            double side = direction * (0.72D + this.random.nextDouble() * 0.34D);
            double y = 0.08D + this.random.nextDouble() * (PORTAL_HEIGHT - 0.16D);
            Vec3 point = riftPoint(right, normal, side, y, (this.random.nextDouble() - 0.5D) * 0.20D);
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD : RIFT_DUST,
                    point.x, point.y, point.z, 1, 0.0D, 0.025D, 0.0D, 0.010D);
        }
    }

    /**
     * Runs only on even ticks. Three points 120 degrees apart trace moving curves with y = 2.25 ±
     * 1.95, staying between about 0.3 and 4.2, inside PORTAL_HEIGHT.
     */
    private void emitAmbientVfx(ServerLevel level) {
        if (this.tickCount % 2 != 0) {
            return;
        }
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        double phase = this.tickCount * 0.17D;
        for (int wave = 0; wave < 3; wave++) {
            double waveOffset = phase + wave * Mth.TWO_PI / 3.0D;
            double side = Math.sin(waveOffset) * (0.78D + wave * 0.08D);
            double y = 2.25D + Math.cos(waveOffset * 0.73D + wave) * 1.95D;
            double offset = Math.sin(waveOffset * 1.31D) * 0.10D;
            Vec3 point = riftPoint(right, normal, side, y, offset);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 1,
                    normal.x * 0.025D, 0.018D, normal.z * 0.025D, 0.012D);
            // Because the method already returned on odd ticks, dust appears on ticks divisible by
            // 6, end rods every 10 ticks, and the hum every 40 ticks.
            if (this.tickCount % 6 == 0) {
                level.sendParticles(RIFT_DUST, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        if (this.tickCount % 10 == 0) {
            for (int i = 0; i < 4; i++) {
                double side = (this.random.nextDouble() - 0.5D) * 1.75D;
                double y = 0.12D + this.random.nextDouble() * (PORTAL_HEIGHT - 0.24D);
                Vec3 point = riftPoint(right, normal, side, y, (this.random.nextDouble() - 0.5D) * 0.16D);
                level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1,
                        0.0D, 0.018D, 0.0D, 0.005D);
            }
        }

        if (this.tickCount % 40 == 0) {
            level.playSound(null, this.blockPosition(), SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS,
                    0.34F, 0.78F + this.random.nextFloat() * 0.12F);
        }
    }

    /**
     * Sends 88 particles through the full height and a thicker band along the normal. Every fourth
     * one, 22 in all, is dust, and each drifts mostly along the normal.
     */
    private void emitCrossingVfx(ServerLevel level) {
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        for (int i = 0; i < 88; i++) {
            double side = (this.random.nextDouble() - 0.5D) * 2.15D;
            double y = this.random.nextDouble() * PORTAL_HEIGHT;
            double offset = (this.random.nextDouble() - 0.5D) * 0.46D;
            Vec3 point = riftPoint(right, normal, side, y, offset);
            level.sendParticles(i % 4 == 0 ? RIFT_DUST : ParticleTypes.REVERSE_PORTAL,
                    point.x, point.y, point.z, 1,
                    normal.x * (this.random.nextDouble() - 0.5D) * 0.28D,
                    (this.random.nextDouble() - 0.35D) * 0.15D,
                    normal.z * (this.random.nextDouble() - 0.5D) * 0.28D, 0.055D);
        }
    }

    /**
     * Horizontal unit vector across the portal face, perpendicular to riftNormal. At yaw 0 it is
     * (1, 0, 0).
     */
    private Vec3 riftRight() {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
    }

    /**
     * Horizontal unit vector the portal faces. At yaw 0 it is (0, 0, 1), matching the forward
     * direction openFor uses.
     */
    private Vec3 riftNormal() {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
    }

    /**
     * Converts rift-local coordinates to world space. side moves along the face, y is height above
     * the portal root, and offset moves through the plane.
     */
    private Vec3 riftPoint(Vec3 right, Vec3 normal, double side, double y, double offset) {
        return new Vec3(this.getX(), this.getY() + y, this.getZ())
                .add(right.scale(side))
                .add(normal.scale(offset));
    }

    /**
     * Records the source dimension, position and view angles. Each entry into the void overwrites
     * the previous record.
     */
    private static void storeReturnPoint(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.putString(RETURN_DIMENSION_TAG, player.level().dimension().location().toString());
        data.putDouble(RETURN_X_TAG, player.getX());
        data.putDouble(RETURN_Y_TAG, player.getY());
        data.putDouble(RETURN_Z_TAG, player.getZ());
        data.putFloat(RETURN_YAW_TAG, player.getYRot());
        data.putFloat(RETURN_PITCH_TAG, player.getXRot());
    }

    /**
     * Falls back to the overworld unless the stored dimension id parses, names a loaded level, and
     * is not the void itself. Each coordinate or angle that is missing falls back on its own: the
     * shared spawn's block centre for X and Z, its Y, or the current view angles.
     */
    private static ReturnPoint readReturnPoint(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ServerLevel returnLevel = player.server.overworld();
        if (data.contains(RETURN_DIMENSION_TAG)) {
            var dimensionId = ResourceLocation.tryParse(data.getString(RETURN_DIMENSION_TAG));
            if (dimensionId != null) {
                ServerLevel requested = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId));
                if (requested != null && !requested.dimension().equals(CosmicVoidGravity.DIMENSION)) {
                    returnLevel = requested;
                }
            }
        }

        BlockPos sharedSpawn = returnLevel.getSharedSpawnPos();
        Vec3 position = new Vec3(
                data.contains(RETURN_X_TAG) ? data.getDouble(RETURN_X_TAG) : sharedSpawn.getX() + 0.5D,
                data.contains(RETURN_Y_TAG) ? data.getDouble(RETURN_Y_TAG) : sharedSpawn.getY(),
                data.contains(RETURN_Z_TAG) ? data.getDouble(RETURN_Z_TAG) : sharedSpawn.getZ() + 0.5D);
        float yaw = data.contains(RETURN_YAW_TAG) ? data.getFloat(RETURN_YAW_TAG) : player.getYRot();
        float pitch = data.contains(RETURN_PITCH_TAG) ? data.getFloat(RETURN_PITCH_TAG) : player.getXRot();
        return new ReturnPoint(returnLevel, position, yaw, pitch);
    }

    /**
     * A remembered anchor is reused only if it still passes isSafe. Otherwise a new one is
     * searched near the scaled position, a platform is built if none is found, and the result
     * overwrites the stored anchor.
     */
    private static BlockPos getOrCreateCosmicAnchor(ServerPlayer player, ServerLevel cosmicLevel) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(ANCHOR_X_TAG) && data.contains(ANCHOR_Y_TAG) && data.contains(ANCHOR_Z_TAG)) {
            BlockPos remembered = new BlockPos(
                    data.getInt(ANCHOR_X_TAG), data.getInt(ANCHOR_Y_TAG), data.getInt(ANCHOR_Z_TAG));
            // getChunk loads the anchor's chunk, found by shifting X and Z right by 4 bits, so
            // that isSafe reads real blocks.
            cosmicLevel.getChunk(remembered.getX() >> 4, remembered.getZ() >> 4);
            if (isSafe(cosmicLevel, remembered)) {
                return remembered;
            }
        }

        // The scaled coordinate is clamped to ±2.9999E7 before flooring, so extreme positions stay
        // within this range.
        int centreX = Mth.floor(Mth.clamp(player.getX() * COSMIC_COORDINATE_SCALE, -2.9999E7D, 2.9999E7D));
        int centreZ = Mth.floor(Mth.clamp(player.getZ() * COSMIC_COORDINATE_SCALE, -2.9999E7D, 2.9999E7D));
        BlockPos anchor = findSafeSurface(cosmicLevel, centreX, centreZ);
        if (anchor == null) {
            anchor = buildFallbackPlatform(cosmicLevel, centreX, centreZ);
        }

        data.putInt(ANCHOR_X_TAG, anchor.getX());
        data.putInt(ANCHOR_Y_TAG, anchor.getY());
        data.putInt(ANCHOR_Z_TAG, anchor.getZ());
        return anchor;
    }

    @Nullable
    private static BlockPos findSafeSurface(ServerLevel level, int centreX, int centreZ) {
        // Walks square rings outward on an 8-block grid. Ring 0 is only the centre. On ring 8, dx
        // and dz take -8, 0 and 8, and the interior point (0, 0) is skipped, leaving 8 candidates.
        for (int ring = 0; ring <= SEARCH_RADIUS; ring += SEARCH_STEP) {
            int start = ring == 0 ? 0 : -ring;
            int end = ring == 0 ? 0 : ring;
            for (int dx = start; dx <= end; dx += SEARCH_STEP) {
                for (int dz = start; dz <= end; dz += SEARCH_STEP) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = centreX + dx;
                    int z = centreZ + dz;
                    level.getChunk(x >> 4, z >> 4);
                    // Each candidate's chunk is loaded first. The heightmap then gives the first Y
                    // above blocking non-leaf blocks, which is used as the feet position.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos feet = new BlockPos(x, y, z);
                    if (isSafe(level, feet)) {
                        return feet;
                    }
                }
            }
        }
        // Null means none of the candidates passed isSafe, and the caller then builds a fallback
        // platform.
        return null;
    }

    private static BlockPos buildFallbackPlatform(ServerLevel level, int centreX, int centreZ) {
        // Keeps the floor at Y 80 unless the build limits force it into [min + 3, max - 4], which
        // leaves room for the floor below and three clear blocks above.
        int floorY = Mth.clamp(FALLBACK_PLATFORM_Y,
                level.getMinBuildHeight() + 3, level.getMaxBuildHeight() - 4);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Lays a 5×5 void stone floor one block under the feet level.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                mutable.set(centreX + dx, floorY - 1, centreZ + dz);
                level.setBlockAndUpdate(mutable, ModBlocks.VOID_STONE.get().defaultBlockState());
            }
        }
        // Clears a 3×3 space three blocks tall above the floor's centre, dropping nothing, so the
        // returned spot has room for body and head.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    mutable.set(centreX + dx, floorY + dy, centreZ + dz);
                    level.destroyBlock(mutable, false);
                }
            }
        }
        return new BlockPos(centreX, floorY, centreZ);
    }

    /**
     * A feet position is safe only when it is inside the world border, strictly between min + 1
     * and max - 2 in height, has a floor with a sturdy top face, has no fluid in the floor, body
     * or head blocks, and has no collision shape at body or head.
     */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (!level.getWorldBorder().isWithinBounds(feet)
                || feet.getY() <= level.getMinBuildHeight() + 1
                || feet.getY() >= level.getMaxBuildHeight() - 2) {
            return false;
        }
        BlockPos floor = feet.below();
        BlockState floorState = level.getBlockState(floor);
        BlockState bodyState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        return floorState.isFaceSturdy(level, floor, Direction.UP)
                && floorState.getFluidState().isEmpty()
                && bodyState.getFluidState().isEmpty()
                && headState.getFluidState().isEmpty()
                && bodyState.getCollisionShape(level, feet).isEmpty()
                && headState.getCollisionShape(level, feet.above()).isEmpty();
    }

    /**
     * An empty owner matches no player.
     */
    private boolean isOwnedBy(ServerPlayer player) {
        return this.entityData.get(DATA_OWNER).map(player.getUUID()::equals).orElse(false);
    }

    @Nullable
    private ServerPlayer owner(ServerLevel level) {
        // Looks the owner up by UUID among online players in the whole server, not just this
        // level.
        return this.entityData.get(DATA_OWNER).map(level.getServer().getPlayerList()::getPlayer).orElse(null);
    }

    /**
     * A save without "Owner" leaves the owner empty, so tick discards the portal on its first
     * server tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            this.entityData.set(DATA_OWNER, Optional.of(tag.getUUID("Owner")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        this.entityData.get(DATA_OWNER).ifPresent(owner -> tag.putUUID("Owner", owner));
    }

    /**
     * Holds a resolved return destination that has already been checked against the void
     * dimension.
     */
    private record ReturnPoint(ServerLevel level, Vec3 position, float yaw, float pitch) {
    }
}
