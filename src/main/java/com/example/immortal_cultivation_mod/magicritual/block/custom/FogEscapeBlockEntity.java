/*
 * Stores where a player stood before entering the fog domain and later sends them back outside it.
 * setReturnLocation records the dimension, position and rotation, plus the ritual center and
 * radius when both are given. teleportPlayerBack resolves the return level, picks a landing spot,
 * removes the FOG effect and teleports the player with the saved rotation. The landing spot is
 * pushed outward from the recorded center, or else from the nearest loaded center whose circle
 * covers the return point, and then lifted to the first two-block air gap. saveAdditional and
 * loadAdditional keep all of this state in NBT, so it survives a reload.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class FogEscapeBlockEntity extends BlockEntity {

    private static final String TAG_RETURN_DIMENSION = "return_dimension";
    private static final String TAG_RETURN_X = "return_x";
    private static final String TAG_RETURN_Y = "return_y";
    private static final String TAG_RETURN_Z = "return_z";
    private static final String TAG_RETURN_YAW = "return_yaw";
    private static final String TAG_RETURN_PITCH = "return_pitch";

    /**
     * 造雾法阵的中心坐标。
     * 当此字段有效时，逃离方块会直接在该中心的封印边缘之外找位置传送，
     * 而不是搜索附近碰巧仍然加载的其他法阵中心。
     * 这样即使该中心已经被卸载，逃离时也能正确传送到雾域外。
     */
    private static final String TAG_SOURCE_CENTER = "source_center";
    private static final String TAG_SOURCE_RADIUS = "source_radius";

    private ResourceKey<Level> returnDimension = Level.OVERWORLD;
    private double returnX;
    private double returnY;
    private double returnZ;
    private float returnYaw;
    private float returnPitch;

    /**
     * True only when a non-null center and a positive radius were given; when false, sourceCenter
     * is ZERO, sourceRadius is 0 and neither tag is saved.
     */
    private boolean hasSourceCenter;
    private BlockPos sourceCenter = BlockPos.ZERO;
    private int sourceRadius;

    public FogEscapeBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.FOG_ESCAPE_BE.get(), pos, blockState);
    }

    public void setReturnLocation(ServerPlayer player, @Nullable BlockPos sourceCenter, int sourceRadius) {
        this.returnDimension = player.level().dimension();
        this.returnX = player.getX();
        this.returnY = player.getY();
        this.returnZ = player.getZ();
        this.returnYaw = player.getYRot();
        this.returnPitch = player.getXRot();

        // A center passed with radius 0 is treated as if there were no center, so the fallback
        // search runs instead.
        this.hasSourceCenter = sourceCenter != null && sourceRadius > 0;
        this.sourceCenter = hasSourceCenter ? sourceCenter.immutable() : BlockPos.ZERO;
        this.sourceRadius = hasSourceCenter ? sourceRadius : 0;
        setChanged();
    }

    /**
     * 把玩家送回进入雾域前的位置，并清除雾域debuff。
     */
    public void teleportPlayerBack(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        ServerLevel returnLevel = server.getLevel(returnDimension);
        if (returnLevel == null) {
            // If the saved dimension is not available on this server, the player lands in the
            // overworld at the saved coordinates.
            returnLevel = server.overworld();
        }

        BlockPos safe = findOutsideMagicCircle(returnLevel);

        // 先清debuff，再传送，避免传送回去后debuff还在生效
        player.removeEffect(ModEffects.FOG);

        player.teleportTo(
                returnLevel,
                safe.getX() + 0.5D,
                safe.getY(),
                safe.getZ() + 0.5D,
                returnYaw,
                returnPitch
        );
    }

    /**
     * 寻找安全的返回落点。
     * 优先策略：如果这个逃离块对象记录了来源法阵中心，
     * 就直接以这个中心向“玩家被带走之前站的方向”推一段距离，这样即使玩家早已走远雾域，
     * 或者这个中心因为区块卸载已经不在loadedCenters记录里，都能正确地送到雾域外。
     * 兜底策略：如果没有记录到来源中心，
     * 才退回到找最近的已加载中心来判断位置。
     */
    private BlockPos findOutsideMagicCircle(ServerLevel level) {
        BlockPos original = BlockPos.containing(returnX, returnY, returnZ);

        if (hasSourceCenter) {
            return findOutsideCenter(level, sourceCenter, sourceRadius);
        }

        BlockPos nearestCenter = null;
        int nearestD2 = Integer.MAX_VALUE;
        int nearestRadius = 0;
        // 只考虑不高于返回点Y（且在世界高度范围内）的中心
        int maxDy = Math.min(original.getY(), level.getMaxBuildHeight() - 1);
        // Only centers returned by this query, within MAX_RADIUS of the return point, are
        // candidates.
        for (MagicCenterBlockEntity c : MagicCenterBlockEntity.getLoadedCentersNear(level, original,
                MagicCenterBlockEntity.MAX_RADIUS)) {
            BlockPos cPos = c.getBlockPos();
            if (cPos.getY() > maxDy || cPos.getY() < level.getMinBuildHeight()) {
                continue;
            }
            int dx = cPos.getX() - original.getX();
            int dz = cPos.getZ() - original.getZ();
            int r = c.getRadius();
            int d2 = dx * dx + dz * dz;
            // d2 <= r*r means the center's horizontal circle covers the return point; for example,
            // dx=3 and dz=4 give d2=25, which is inside radius 5 but not radius 4. The strict <
            // keeps the first center found when distances tie.
            if (d2 <= r * r && d2 < nearestD2) {
                nearestD2 = d2;
                nearestCenter = cPos;
                nearestRadius = r;
            }
        }
        if (nearestCenter == null) {
            // With no covering center, the player lands on the surface above the saved X/Z, and
            // the saved Y is ignored.
            return safeSurfacePos(level, original.getX(), original.getZ());
        }

        return findOutsideCenter(level, nearestCenter, nearestRadius);
    }

    /**
     * Takes the horizontal direction from the center block's middle to the saved point and places
     * the target radius+2 blocks along it. For example, center (0,_,0) with radius 10 and a saved
     * point (3.5,_,0.5) give dx=3, dz=0, dist=3, so the target is x=floor(0.5+12)=12,
     * z=floor(0.5)=0.
     */
    private BlockPos findOutsideCenter(ServerLevel level, BlockPos center, int radius) {
        double dx = returnX - (center.getX() + 0.5D);
        double dz = returnZ - (center.getZ() + 0.5D);
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A saved point on the center's axis has no usable direction, so the push defaults to +X
        // to avoid dividing by nearly zero.
        if (dist < 0.001D) {
            dx = 1.0D;
            dz = 0.0D;
            dist = 1.0D;
        }

        int pushDistance = radius + 2;
        int targetX = (int) Math.floor(center.getX() + 0.5D + dx / dist * pushDistance);
        int targetZ = (int) Math.floor(center.getZ() + 0.5D + dz / dist * pushDistance);
        return safeSurfacePos(level, targetX, targetZ);
    }

    private static BlockPos safeSurfacePos(ServerLevel level, int x, int z) {
        // The heightmap gives the first Y above the highest motion-blocking, non-leaf block in
        // this column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);

        // 简单兜底：如果落地点装在方块里面，就往上找到一个能站的地方
        while (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) {
            y++;
            pos = new BlockPos(x, y, z);
        }
        return pos;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The dimension is stored as its resource-location string and parsed back into a key on
        // load.
        tag.putString(TAG_RETURN_DIMENSION, returnDimension.location().toString());
        tag.putDouble(TAG_RETURN_X, returnX);
        tag.putDouble(TAG_RETURN_Y, returnY);
        tag.putDouble(TAG_RETURN_Z, returnZ);
        tag.putFloat(TAG_RETURN_YAW, returnYaw);
        tag.putFloat(TAG_RETURN_PITCH, returnPitch);
        // Both tags are written only together, so the contains check on load can tell whether a
        // center was recorded.
        if (hasSourceCenter) {
            tag.putLong(TAG_SOURCE_CENTER, sourceCenter.asLong());
            tag.putInt(TAG_SOURCE_RADIUS, sourceRadius);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation dimId = ResourceLocation.tryParse(tag.getString(TAG_RETURN_DIMENSION));
        // If the stored dimension string cannot be parsed, the overworld is used.
        if (dimId == null) {
            dimId = Level.OVERWORLD.location();
        }
        this.returnDimension = ResourceKey.create(Registries.DIMENSION, dimId);
        this.returnX = tag.getDouble(TAG_RETURN_X);
        this.returnY = tag.getDouble(TAG_RETURN_Y);
        this.returnZ = tag.getDouble(TAG_RETURN_Z);
        this.returnYaw = tag.getFloat(TAG_RETURN_YAW);
        this.returnPitch = tag.getFloat(TAG_RETURN_PITCH);

        // Mirrors the setter's rule: a stored center counts only when the stored radius is
        // positive.
        this.hasSourceCenter = tag.contains(TAG_SOURCE_CENTER) && tag.getInt(TAG_SOURCE_RADIUS) > 0;
        this.sourceCenter = hasSourceCenter ? BlockPos.of(tag.getLong(TAG_SOURCE_CENTER)) : BlockPos.ZERO;
        this.sourceRadius = hasSourceCenter ? tag.getInt(TAG_SOURCE_RADIUS) : 0;
    }
}
