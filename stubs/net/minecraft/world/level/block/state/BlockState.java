// Stand-in for Minecraft's BlockState: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }
    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return net.minecraft.tags.TagLoader.contains(tag, owner); }
    public boolean is(Holder<Block> holder) { return holder != null && holder.value() == owner; }
    public boolean isAir() { return owner.properties().isAir; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) { Comparable<?> v = values.get(property); return v == null ? property.defaultValue() : (T) v; }
    /**
     * Present even when the state lacks the property, because getValue falls back to a value here;
     * Minecraft returns empty in that case.
     */
    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> property) { return java.util.Optional.ofNullable(getValue(property)); }
    /**
     * Adds a property the state lacks and accepts any value, where Minecraft throws
     * IllegalArgumentException in either case.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values); m.put(property, value); return owner.getStateDefinition().getOrCreate(m); }
    public <T extends Comparable<T>> BlockState trySetValue(Property<T> property, T value) { return hasProperty(property) ? setValue(property, value) : this; }
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) { List<T> all = property.getPossibleValues(); int i = all.indexOf(getValue(property)); return setValue(property, all.get((i + 1) % all.size())); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }
    /**
     * Decided by the hasCollision flag alone, while Minecraft tests the collision shape against a
     * full cube; the sturdy-face, solid-render and suffocation checks below rely on this here.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.properties().hasCollision && !isAir(); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return isCollisionShapeFullBlock(level, pos); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties().canOcclude && isCollisionShapeFullBlock(level, pos); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); }
    public boolean isSolid() { return !isAir() && owner.properties().hasCollision; }
    public boolean blocksMotion() { return isSolid(); }
    /**
     * Fixed false, while Minecraft derives it from the collision shape.
     */
    public boolean hasLargeCollisionShape() { return false; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return !owner.properties().requiresCorrectToolForDrops || player.getMainHandItem().isCorrectToolForDrops(this); }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    public boolean canBeReplaced() { return owner.properties().replaceable || isAir(); }
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public SoundType getSoundType() { return owner.properties().soundType; }
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return getSoundType(); }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }
    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }
    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return owner.updateShape(this, direction, neighbor, level, pos, neighborPos); }
    /**
     * Empty here; Minecraft forwards to the four-argument version with a recursion limit of 512.
     */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {}
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d); BlockState ns = level.getBlockState(n); BlockState updated = ns.updateShape(d.getOpposite(), this, level, n, pos);
            if (updated != ns) { if (updated.isAir() && level instanceof Level l) l.destroyBlock(n, (flags & 32) == 0, null, recursionLeft); else if (updated.isAir()) level.destroyBlock(n, (flags & 32) == 0, null); else level.setBlock(n, updated, flags & -33, recursionLeft); }
        }
    }
    /**
     * Both overloads do nothing here, while Minecraft hands the call to the block so it can update
     * diagonal neighbours, as redstone wire does.
     */
    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {}
    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {}
    public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) { return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit); }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(this, level, pos, newState, movedByPiston); }
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) { return owner instanceof EntityBlock eb ? eb.getTicker(level, this, type) : null; }
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) { return owner.getDrops(this, params); }
    public boolean canDropFromExplosion(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { return true; }
    /**
     * Empty here; Minecraft passes this to the block's spawnAfterBreak, which for example drops
     * experience from ores.
     */
    public void spawnAfterBreak(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.item.ItemStack tool, boolean dropExperience) {}
    public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { return owner.getExplosionResistance(); }
    public void onCaughtFire(Level level, BlockPos pos, Direction direction, net.minecraft.world.entity.LivingEntity igniter) {}
    /**
     * Flammability, spread speed and fire source below are fixed with every argument ignored, so
     * nothing burns; NeoForge asks the block instead.
     */
    public int getFlammability(BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    public boolean isFireSource(LevelReader level, BlockPos pos, Direction direction) { return false; }
    @Override public String toString() { return "BlockState{" + owner + values + "}"; }
}
