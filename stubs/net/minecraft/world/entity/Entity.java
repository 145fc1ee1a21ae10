// Stand-in for Minecraft's Entity: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity extends AttachmentHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
        public boolean shouldDestroy() { return this == KILLED || this == DISCARDED; } }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    private RemovalReason removalReason;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount;
    public float fallDistance;
    public boolean hasImpulse, hurtMarked, horizontalCollision, verticalCollision, noPhysics, noCulling;
    protected boolean onGround, firstTick = true;
    public int invulnerableTime;
    private boolean noGravity, invulnerable, invisible, silent, glowing, shiftKey, sprinting, customNameVisible;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    private Component customName;
    private java.util.Collection<ItemEntity> capturedDrops;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Pose pose = Pose.STANDING;

    public Entity(EntityType<?> type, Level level) {
        this.type = type; this.level = level;
        this.dimensions = type == null ? EntityDimensions.fixed(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return new DamageSources(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * Always true here, unlike Minecraft, which checks the viewer's distance.
     */
    public boolean shouldRender(double x, double y, double z) { return true; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public CompoundTag getPersistentData() { return persistentData; }
    public net.minecraft.world.item.ItemStack getWeaponItem() { return null; }

    public void tick() { baseTick(); }
    /**
     * Only records the previous position and rotation, counts ticks and counts fire down, unlike
     * Minecraft, which also deals fire damage and handles portals and fluids.
     */
    public void baseTick() { xo = getX(); yo = getY(); zo = getZ(); xOld = xo; yOld = yo; zOld = zo; yRotO = yRot; xRotO = xRot; tickCount++; if (remainingFireTicks > 0) remainingFireTicks--; firstTick = false; }
    /**
     * Adds the movement straight to the position, with no collision, unlike Minecraft's move.
     */
    public void move(MoverType type, Vec3 movement) { setPos(position.add(movement)); }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return getX() + getBbWidth() * scale; }
    public double getY(double scale) { return getY() + getBbHeight() * scale; }
    public double getZ(double scale) { return getZ() + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0D * random.nextDouble() - 1.0D) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0D * random.nextDouble() - 1.0D) * scale); }
    public Vec3 position() { return position; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public Vec3 getPosition(float partialTick) { return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); blockPosition = BlockPos.containing(x, y, z); bb = makeBoundingBox(); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); xo = x; yo = y; zo = z; }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z); setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); hasImpulse = true; }
    /**
     * Empty here, unlike Minecraft, which pushes the two entities apart.
     */
    public void push(Entity entity) {}
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    protected double getDefaultGravity() { return 0.0D; }
    public double getGravity() { return noGravity ? 0.0D : getDefaultGravity(); }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0.0F; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Returns the body yaw, unlike Minecraft's base Entity, which returns 0.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) { double p = Math.toRadians(xRot), w = Math.toRadians(-yRot); return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p)); }
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) { Vec3 d = target.subtract(getEyePosition()); setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F); setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)))); }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public void refreshDimensions() { dimensions = getDimensions(pose); bb = makeBoundingBox(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    /**
     * Always 0.85 of the height, whatever the pose or type, unlike Minecraft, which reads the eye
     * height stored with the entity's dimensions.
     */
    public float getEyeHeight() { return dimensions.height() * 0.85F; }
    public float getEyeHeight(Pose pose) { return getEyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return bb; }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    /**
     * Returns true whenever the entity is not invulnerable, unlike Minecraft's base Entity, which
     * always returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source); }
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void kill() { remove(RemovalReason.KILLED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Only the first reason is kept. Unlike Minecraft, removal does not unmount passengers.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) { removalReason = reason; onRemovedFromLevel(); } }
    /** NeoForge's hook, called once when the entity leaves its level. */
    public void onRemovedFromLevel() {}
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isMultipartEntity() { return false; }
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean shouldBeSaved() { return removalReason == null || removalReason == RemovalReason.UNLOADED_TO_CHUNK; }
    public net.minecraft.world.scores.PlayerTeam getTeam() { return level() instanceof net.minecraft.server.level.ServerLevel server ? server.getScoreboard().getPlayersTeam(getScoreboardName()) : null; }
    public boolean isAlliedTo(Entity other) { return getTeam() != null && getTeam() == other.getTeam(); }
    public boolean isControlledByLocalInstance() { return false; }
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }
    public void playerTouch(Player player) {}
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 location, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean hasLineOfSight(Entity other) { if (other.level() != level()) return false; Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ()); return to.distanceTo(from) <= 128.0 && level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS; }
    public boolean isShiftKeyDown() { return shiftKey; }
    public void setShiftKeyDown(boolean shiftKey) { this.shiftKey = shiftKey; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * These fluid checks always give false here, unlike Minecraft, which tests the fluid at the
     * entity.
     */
    public boolean isInWater() { return false; }
    public boolean isInWaterOrBubble() { return false; }
    public boolean isInWaterRainOrBubble() { return false; }
    public float getPickRadius() { return 0.0F; }
    public float maxUpStep() { return 0.0F; }
    /**
     * Returns null and moves nothing, unlike Minecraft, which moves the entity to the new
     * dimension.
     */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) { return null; }
    /**
     * Returns the movement unchanged, unlike Minecraft, which cuts it short against block and
     * entity shapes.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) { return movement; }
    public boolean isUnderWater() { return false; }
    public boolean isInLava() { return false; }
    public int getAirSupply() { return airSupply; }

    public boolean isOnFire() { return remainingFireTicks > 0; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }

    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    /**
     * Plays nothing here, unlike Minecraft.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    public void playSound(net.minecraft.sounds.SoundEvent sound) {}

    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public String getScoreboardName() { return getStringUUID(); }
    public void sendSystemMessage(Component message) {}
    /** A source at this entity, answering to it, with the highest permission level it has. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        int permission = 4;
        while (permission > 0 && !hasPermissions(permission)) permission--;
        boolean player = this instanceof Player;
        net.minecraft.commands.CommandSource source = new net.minecraft.commands.CommandSource() {
            @Override public void sendSystemMessage(Component message) { Entity.this.sendSystemMessage(message); }
            @Override public boolean acceptsSuccess() { return player; }
            @Override public boolean acceptsFailure() { return player; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        return new net.minecraft.commands.CommandSourceStack(getServer(), position(), level instanceof net.minecraft.server.level.ServerLevel s ? s : null, permission, getName().getString(), getDisplayName(), source, this);
    }
    public boolean hasPermissions(int level) { return false; }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return passengers; }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity getControllingPassenger() { return null; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return new Vec3(getX(), getY() + getBbHeight(), getZ()); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction callback) { Vec3 p = getPassengerRidingPosition(passenger); callback.accept(passenger, p.x, p.y, p.z); }
    @FunctionalInterface public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }
    public boolean startRiding(Entity entity) { return startRiding(entity, false); }
    public boolean startRiding(Entity entity, boolean force) { if (entity == this || !(force || entity.canAddPassenger(this)) || NeoForge.EVENT_BUS.post(new EntityMountEvent(this, entity, level, true)).isCanceled()) return false; stopRiding(); vehicle = entity; entity.passengers.add(this); return true; }
    public void stopRiding() { if (vehicle != null && !NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity e : new ArrayList<>(passengers)) e.stopRiding(); }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
    public Iterable<Entity> getIndirectPassengers() { return getSelfAndPassengers().skip(1).toList(); }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) { if (stack.isEmpty() || level == null) return null; ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack); if (capturedDrops != null) capturedDrops.add(item); else level.addFreshEntity(item); return item; }
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> drops) { java.util.Collection<ItemEntity> old = capturedDrops; capturedDrops = drops; return old; }

    /**
     * Writes only the UUID, the NeoForge data and subclass data, unlike Minecraft, which also
     * saves position, motion, rotation and more.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) { tag.putUUID("UUID", uuid); tag.put("NeoForgeData", persistentData.copy()); addAdditionalSaveData(tag); return tag; }
    /**
     * Writes no id and returns true even when the entity is removed or riding, unlike Minecraft.
     */
    public boolean save(CompoundTag tag) { saveWithoutId(tag); return true; }
    /**
     * Reads back only the UUID and NeoForge data, so position and motion are not restored, unlike
     * Minecraft.
     */
    public void load(CompoundTag tag) { if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID"); if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData"); readAdditionalSaveData(tag); }
    public void restoreFrom(Entity other) { load(other.saveWithoutId(new CompoundTag())); }
}
