/*
 * An immobile, invulnerable mob stands where a player or NPC was and copies their name, skin or
 * texture, and facing. It holds a soul value taken from their cultivation realm. copyFrom and
 * copyFromNpc fill the synced fields, then initializePosition places the soul, records its yaw and
 * sets its expiry. Each tick turns movement, AI and gravity off again and pins the facing, and the
 * server discards the soul once game time reaches expiresAt. Save and load keep every field, and a
 * soul loaded without a stored deadline gets a fresh hour.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Invulnerable, weightless spirit body that carries one creature's soul value. */
public class SoulEntity extends PathfinderMob {
    /**
     * 72000 ticks, one hour of game time at 20 ticks per second, counted from the moment the soul
     * is positioned or loaded without a stored deadline.
     */
    public static final int LIFETIME_TICKS = 20 * 60 * 60;

    /**
     * Synced entity data, so each value set on the server also reaches clients; player souls fill
     * the UUID and skin fields, NPC souls the texture field.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> TEXTURE =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SKIN_VALUE =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SKIN_SIGNATURE =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> SOUL_YAW =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SOUL_VALUE =
            SynchedEntityData.defineId(SoulEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Absolute game-time tick at which the soul is discarded; it is not synced and is checked only
     * on the server in tick.
     */
    private long expiresAt;

    /**
     * The flags set here are set again in tick and after loading, so they hold even if something
     * else changes them.
     */
    public SoulEntity(EntityType<? extends SoulEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setInvulnerable(true);
    }

    /**
     * Health of 1 never drops because hurt always returns false; zero speed and full knockback
     * resistance keep it in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Player path: the texture id is cleared so the owner's profile skin is used instead.
     */
    public void copyFrom(ServerPlayer player) {
        entityData.set(OWNER_UUID, Optional.of(player.getUUID()));
        entityData.set(OWNER_NAME, player.getGameProfile().getName());
        entityData.set(TEXTURE, "");
        // Takes the first "textures" property of the profile; if there is none, both skin fields
        // become empty strings, and a missing signature alone becomes an empty signature.
        Property skin = player.getGameProfile().getProperties().get("textures").stream()
                .findFirst()
                .orElse(null);
        entityData.set(SKIN_VALUE, skin == null ? "" : skin.value());
        entityData.set(SKIN_SIGNATURE, skin == null || skin.signature() == null
                ? "" : skin.signature());
        entityData.set(SOUL_VALUE, (float) valueFor(player));
        initializePosition(player);
    }

    /**
     * NPC path: no owner UUID is stored, so getGameProfile falls back to NIL_UUID, and a null
     * texture is stored as an empty string.
     */
    public void copyFromNpc(LivingEntity npc, ResourceLocation texture) {
        entityData.set(OWNER_UUID, Optional.empty());
        entityData.set(OWNER_NAME, npc.getName().getString());
        entityData.set(TEXTURE, texture == null ? "" : texture.toString());
        entityData.set(SKIN_VALUE, "");
        entityData.set(SKIN_SIGNATURE, "");
        entityData.set(SOUL_VALUE, (float) valueFor(npc));
        initializePosition(npc);
    }

    /**
     * Maps the realm index to a value: 0 gives 0.1, 1 gives 1, 2 gives 20, and any other index
     * gives 100.
     */
    private static float valueForRealm(String realm) {
        return switch (CultivationLevels.getRealmIndex(realm)) {
            case 0 -> 0.1F;
            case 1 -> 1.0F;
            case 2 -> 20.0F;
            default -> 100.0F;
        };
    }

    /**
     * Players read their realm from the attachment data and CultivationNpc mobs report their own
     * realm. Any other entity uses the fixed default realm name, for example a plain mob scored by
     * valueForRealm.
     */
    public static double valueFor(LivingEntity entity) {
        String realm = entity instanceof ServerPlayer player
                ? ModAttachments.getData(player).cultivationLevel()
                : entity instanceof PathfinderMob mob && mob instanceof CultivationNpc npc
                        ? npc.npcRealm() : "凡人";
        return valueForRealm(realm);
    }

    /**
     * Floors the value at 0.1, so a zero or negative stored value still reads as 0.1.
     */
    public double soulValue() {
        return Math.max(0.1, entityData.get(SOUL_VALUE));
    }

    /**
     * The yaw is stored before lockFacing runs because lockFacing reads SOUL_YAW. The soul sits
     * 0.08 above the entity's position with zero pitch, and its hour of life starts now.
     */
    private void initializePosition(LivingEntity entity) {
        entityData.set(SOUL_YAW, entity.getYRot());
        moveTo(entity.getX(), entity.getY() + 0.08, entity.getZ(),
                entity.getYRot(), 0.0F);
        expiresAt = this.level().getGameTime() + LIFETIME_TICKS;
        lockFacing();
    }

    public java.util.Optional<UUID> ownerUuid() { return entityData.get(OWNER_UUID); }
    public String textureId() { return entityData.get(TEXTURE); }

    /** Rebuilds the owner's profile, including the stored skin texture property if there is one. */
    public com.mojang.authlib.GameProfile getGameProfile() {
        // Souls without an owner UUID, such as NPC souls, get NIL_UUID in the rebuilt profile.
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                ownerUuid().orElse(net.minecraft.Util.NIL_UUID), entityData.get(OWNER_NAME));
        String value = entityData.get(SKIN_VALUE);
        // A blank skin value adds no property, and a blank signature yields an unsigned property.
        if (!value.isBlank()) {
            String signature = entityData.get(SKIN_SIGNATURE);
            profile.getProperties().put("textures", signature.isBlank()
                    ? new com.mojang.authlib.properties.Property("textures", value)
                    : new com.mojang.authlib.properties.Property(
                            "textures", value, signature));
        }
        return profile;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults describe an empty soul; SOUL_VALUE starts at 0.1 to match the floor in
        // soulValue.
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(OWNER_NAME, "");
        builder.define(TEXTURE, "");
        builder.define(SKIN_VALUE, "");
        builder.define(SKIN_SIGNATURE, "");
        builder.define(SOUL_YAW, 0.0F);
        builder.define(SOUL_VALUE, 0.1F);
    }

    @Override
    public void tick() {
        // After the normal tick, the soul is frozen again with no motion and a fixed facing. Only
        // the server removes it at expiry, never the client on its own.
        super.tick();
        this.setNoAi(true);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);
        lockFacing();
        if (!this.level().isClientSide && this.level().getGameTime() >= expiresAt) {
            this.discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects every damage source, so the soul never dies from damage.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty so no push is applied through this method.
     */
    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The UUID is written only when present, so NPC souls have no OwnerUuid key.
        ownerUuid().ifPresent(uuid -> tag.putUUID("OwnerUuid", uuid));
        tag.putString("OwnerName", entityData.get(OWNER_NAME));
        tag.putString("Texture", textureId());
        tag.putString("SkinValue", entityData.get(SKIN_VALUE));
        tag.putString("SkinSignature", entityData.get(SKIN_SIGNATURE));
        tag.putFloat("SoulYaw", entityData.get(SOUL_YAW));
        // Saves the floored value from soulValue, not the raw synced float.
        tag.putDouble("SoulValue", soulValue());
        tag.putLong("ExpiresAt", expiresAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key, OWNER_UUID keeps its current value, which is empty on a newly created
        // entity.
        if (tag.hasUUID("OwnerUuid")) {
            entityData.set(OWNER_UUID, Optional.of(tag.getUUID("OwnerUuid")));
        }
        entityData.set(OWNER_NAME, tag.getString("OwnerName"));
        entityData.set(TEXTURE, tag.getString("Texture"));
        entityData.set(SKIN_VALUE, tag.getString("SkinValue"));
        entityData.set(SKIN_SIGNATURE, tag.getString("SkinSignature"));
        entityData.set(SOUL_YAW, tag.getFloat("SoulYaw"));
        entityData.set(SOUL_VALUE, Math.max(0.1F, tag.getFloat("SoulValue")));
        // A tag without ExpiresAt starts a new hour from load time; for example, game time 5000
        // gives 77000.
        expiresAt = tag.contains("ExpiresAt")
                ? tag.getLong("ExpiresAt")
                : this.level().getGameTime() + LIFETIME_TICKS;
        // Runs after super's read, so these flags override whatever the tag restored.
        this.setNoAi(true);
        this.setNoGravity(true);
        this.noPhysics = true;
        lockFacing();
    }

    /**
     * Copies the stored yaw into the current and previous body, head and rotation fields so no
     * interpolation turns the soul, and sets pitch to zero.
     */
    private void lockFacing() {
        float yaw = entityData.get(SOUL_YAW);
        setYRot(yaw);
        yRotO = yaw;
        yBodyRot = yaw;
        yBodyRotO = yaw;
        setYHeadRot(yaw);
        yHeadRotO = yaw;
        setXRot(0.0F);
        xRotO = 0.0F;
    }
}
