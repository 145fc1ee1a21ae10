/*
 * A gravity-free projectile that carries a spell id and a charge scale and, when it hits, hands
 * the spell to whichever technique class claims that id. Each server tick checks the owner first,
 * then runs the base throwable movement. After that it either advances a stationary dari_zhen
 * impact phase, or lets a forcefield intercept it and then calls every technique family's per-tick
 * hook. Hits pass through canHitEntity and then onHit, which records each target for piercing
 * spells and otherwise activates once. Key state is mirrored into synched entity data for the
 * accessor methods and is saved to and restored from NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.spell.ChangqingTechniques;
import com.example.immortal_cultivation_mod.spell.ElementalTechniques;
import com.example.immortal_cultivation_mod.spell.GangtingTechniques;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SolarTechniques;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SuiguiXingyun;
import com.example.immortal_cultivation_mod.spell.XuanyueTechniques;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellTriggerProjectileEntity extends ThrowableItemProjectile implements ForcefieldInterceptable {

    /**
     * Lifetime cap for a flying projectile, in ticks. It is checked only after the activated
     * dari_zhen branch has returned, so that stationary phase is not ended by it.
     */
    private static final int MAX_LIFETIME_TICKS = 600;

    /**
     * Synced copy of the spell id, read by spellId() in preference to the field.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_ID =
            SynchedEntityData.defineId(SpellTriggerProjectileEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE =
            SynchedEntityData.defineId(SpellTriggerProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVATED =
            SynchedEntityData.defineId(SpellTriggerProjectileEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SOLAR_IMPACT_TICKS =
            SynchedEntityData.defineId(SpellTriggerProjectileEntity.class, EntityDataSerializers.INT);
    /**
     * Synced copy of momentumSnapshot; finishLeixiao and momentumSnapshot() read this, while
     * onHit's piercing limit and the Gangting dispatch read the field.
     */
    private static final EntityDataAccessor<Float> DATA_MOMENTUM_SNAPSHOT =
            SynchedEntityData.defineId(SpellTriggerProjectileEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Server-side fields are the values used for dispatch and saving; each synced one is written
     * alongside whenever it changes.
     */
    private String spellId = "";
    private boolean activated;
    private float chargeScale = 1.0F;
    private int solarImpactTicks;
    /**
     * Default power until beginRiyunImpact captures the owner's value; it is not synced, so only
     * server code sees it.
     */
    private float solarPowerSnapshot = 50.0F;
    private float momentumSnapshot;
    /**
     * Entity ids already struck by a piercing spell; its size gives both the hit index and the
     * stop condition.
     */
    private final Set<Integer> piercedEntities = new HashSet<>();

    /**
     * Used by the entity type factory; spell id and charge keep their defaults until
     * readAdditionalSaveData fills them.
     */
    public SpellTriggerProjectileEntity(
            EntityType<? extends ThrowableItemProjectile> type,
            Level level) {
        super(type, level);
        // Does not apply gravity.
        this.setNoGravity(true);
    }

    /**
     * Shortcut for a cast at full charge, 1.0.
     */
    public SpellTriggerProjectileEntity(
            Level level,
            LivingEntity owner,
            String spellId) {
        this(level, owner, spellId, 1.0F);
    }

    /**
     * Normalizes the id and clamps the charge before copying both into synced data, so the clients
     * and the server read the same values.
     */
    public SpellTriggerProjectileEntity(
            Level level,
            LivingEntity owner,
            String spellId,
            float chargeScale) {
        super(ModEntities.SPELL_TRIGGER_PROJECTILE.get(), owner, level);

        this.spellId = ModSpells.normalizeId(spellId);
        this.chargeScale = SpellCharge.clamp(chargeScale);
        this.entityData.set(DATA_SPELL_ID, this.spellId);
        this.entityData.set(DATA_CHARGE_SCALE, this.chargeScale);
        this.setNoGravity(true);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        // A blank default id makes spellId() fall back to the field.
        builder.define(
                DATA_SPELL_ID,
                "");
        builder.define(DATA_CHARGE_SCALE, 1.0F);
        builder.define(DATA_ACTIVATED, false);
        builder.define(DATA_SOLAR_IMPACT_TICKS, 0);
        builder.define(DATA_MOMENTUM_SNAPSHOT, 0.0F);
    }

    /**
     * This entity does not render an item.
     */
    @Override
    protected Item getDefaultItem() {
        // Returning air means no item is shown for the projectile.
        return Items.AIR;
    }

    @Override
    public void tick() {
        // Set again on every tick, so no-gravity holds whatever else has changed it.
        this.setNoGravity(true);
        Entity owner = this.getOwner();
        // On the server, a projectile that NpcProfile reports as orphaned is discarded before it
        // moves or hits anything.
        if (!this.level().isClientSide) {
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.discard();
                return;
            }
        }

        super.tick();
        // Everything below runs only on the server, and stops if super.tick removed the entity,
        // for example through an onHit discard.
        if (this.level().isClientSide || this.isRemoved()) {
            return;
        }

        // An activated dari_zhen stays where it landed: its impact counter rises by one each tick,
        // is synced, and SolarTechniques drives the effect, while the forcefield, other hooks and
        // lifetime cap are skipped.
        if (this.activated && "dari_zhen".equals(spellId)) {
            this.solarImpactTicks++;
            this.entityData.set(DATA_SOLAR_IMPACT_TICKS, this.solarImpactTicks);
            SolarTechniques.tickRiyunImpact(this);
            return;
        }
        // A forcefield interception at the current position runs finishLeixiao, which acts only
        // for piercing spells; this method does not discard the projectile itself.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, this.position())) {
            finishLeixiao();
            return;
        }

        // All five hooks run on every tick for every spell id, in this order.
        SolarTechniques.tickTriggerProjectile(this);
        GangtingTechniques.tickTriggerProjectile(this);
        XuanyueTechniques.tickTriggerProjectile(this);
        HanlanTechniques.tickTriggerProjectile(this);
        ChangqingTechniques.tickTriggerProjectile(this);

        // The check is strictly greater, so removal happens on tick 601; piercing spells get their
        // finishing effect first.
        if (this.tickCount > MAX_LIFETIME_TICKS) {
            finishLeixiao();
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // A hit on a model bone part is judged against its parent entity.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        // Healing spells need a living owner and use the caster-to-target rule, so a healing
        // projectile with no living owner hits nothing; every other spell uses the NPC hit rule.
        boolean combatant = target instanceof LivingEntity livingTarget
                && (HealingTechniques.isTechnique(spellId)
                        ? this.getOwner() instanceof LivingEntity caster
                                && HealingTechniques.canProjectileHit(caster, livingTarget)
                        : NpcProfile.canNpcEffectHit(this, this.getOwner(), target));
        // For piercing spells, targets already in piercedEntities are skipped so one body is not
        // struck twice while the projectile passes through it.
        return target instanceof LivingEntity
                && combatant
                && (!GangtingTechniques.isPiercingProjectile(spellId)
                        || !piercedEntities.contains(target.getId()))
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);

        // The activated guard stops a second impact, for example a landed dari_zhen touching
        // something else.
        if (this.level().isClientSide || activated || this.isRemoved()) {
            return;
        }
        // Each new living target is added and hit with its zero-based index. If
        // maximumPiercedTargets returns 3, the third target has index 2, the size becomes 3 and
        // flight ends. A repeat target does nothing, and any other outcome leaves the projectile
        // flying.
        if (GangtingTechniques.isPiercingProjectile(spellId)
                && hitResult instanceof EntityHitResult entityHit
                && this.getOwner() instanceof LivingEntity caster
                && this.level() instanceof ServerLevel piercingLevel) {
            Entity hitEntity = ModelBonePartEntity.resolveParent(entityHit.getEntity());
            if (hitEntity instanceof LivingEntity hitLiving && piercedEntities.add(hitLiving.getId())) {
                GangtingTechniques.hitPiercingProjectile(
                        piercingLevel, caster, this, hitLiving, piercedEntities.size() - 1);
                if (piercedEntities.size()
                        >= GangtingTechniques.maximumPiercedTargets(momentumSnapshot)) {
                    finishLeixiao();
                    this.discard();
                }
            }
            return;
        }
        // A piercing spell that hits a block, or lacks a living caster or server level, ends here
        // with its finishing effect.
        if (GangtingTechniques.isPiercingProjectile(spellId)) {
            finishLeixiao();
            this.discard();
            return;
        }

        // Set before dispatch so any later onHit call in this life returns early; the synced flag
        // is set only in beginRiyunImpact.
        this.activated = true;

        // dari_zhen is not discarded; it turns into the stationary impact handled in tick.
        if ("dari_zhen".equals(spellId)) {
            beginRiyunImpact(hitResult.getLocation());
            return;
        }

        // This stays null for block hits, and the techniques receive that null.
        LivingEntity hitLiving = null;

        if (hitResult instanceof EntityHitResult entityHitResult) {
            Entity hitEntity = ModelBonePartEntity.resolveParent(entityHitResult.getEntity());

            if (hitEntity instanceof LivingEntity livingEntity) {
                hitLiving = livingEntity;
            }
        }

        // The first family whose isTechnique accepts the id wins, and an id no family claims,
        // other than suigui_xingyun, goes to ElementalTechniques. Without a living owner or a
        // server level nothing activates, but the projectile is still discarded.
        if (this.level() instanceof ServerLevel level
                && this.getOwner() instanceof LivingEntity owner) {
            if (SolarTechniques.isTechnique(spellId)) {
                SolarTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale);
            } else if (GangtingTechniques.isTechnique(spellId)) {
                // Only Gangting also receives the momentum snapshot.
                GangtingTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale,
                        momentumSnapshot);
            } else if (XuanyueTechniques.isTechnique(spellId)) {
                XuanyueTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale);
            } else if (HanlanTechniques.isTechnique(spellId)) {
                HanlanTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale);
            } else if (ChangqingTechniques.isTechnique(spellId)) {
                ChangqingTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale);
            } else if (HealingTechniques.isTechnique(spellId)) {
                // Healing uses neither the hit location nor the charge scale.
                HealingTechniques.activateTriggeredSpell(level, owner, spellId, hitLiving);
            } else if ("suigui_xingyun".equals(spellId)) {
                SuiguiXingyun.activateTriggeredSpell(
                        level,
                        owner,
                        hitResult.getLocation(),
                        chargeScale);
            } else {
                ElementalTechniques.activateTriggeredSpell(
                        level,
                        owner,
                        spellId,
                        hitResult.getLocation(),
                        hitLiving,
                        chargeScale);
            }
        }

        this.discard();
    }

    /**
     * Builds the direction from velocity, falling back to +Z when squared speed is below 1e-6
     * (speed under 0.001 per tick), so a near-zero vector is never normalized.
     */
    private void finishLeixiao() {
        if (GangtingTechniques.isPiercingProjectile(spellId)
                && this.level() instanceof ServerLevel serverLevel) {
            Vec3 movement = this.getDeltaMovement();
            Vec3 direction = movement.lengthSqr() < 1.0e-6
                    ? new Vec3(0.0, 0.0, 1.0)
                    : movement.normalize();
            GangtingTechniques.finishLeixiao(serverLevel, this.position(), direction, momentumSnapshot());
        }
    }

    /**
     * Pins the projectile at the hit point with zero motion and no physics. hasImpulse marks the
     * motion as changed so it is sent to clients. The owner's solar power is captured once for the
     * whole impact.
     */
    private void beginRiyunImpact(Vec3 position) {
        this.activated = true;
        this.entityData.set(DATA_ACTIVATED, true);
        this.setPos(position.x, position.y, position.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.hasImpulse = true;
        this.solarImpactTicks = 0;
        if (this.getOwner() instanceof LivingEntity owner) {
            this.solarPowerSnapshot = SolarTechniques.solarPowerFor(owner);
        }
    }

    @Override
    public Entity forcefieldOwner() { return this.getOwner(); }
    @Override
    public Vec3 forcefieldMovement() { return this.getDeltaMovement(); }
    /**
     * Uses the same family order as onHit, but with no healing branch, so a healing id reaches
     * ElementalTechniques unless an earlier family claims it. suigui_xingyun scales a base of 800
     * by the charge.
     */
    @Override
    public float forcefieldBarrierDamage() {
        return SolarTechniques.isTechnique(spellId)
                ? SolarTechniques.triggerBarrierDamage(spellId, chargeScale)
                : GangtingTechniques.isTechnique(spellId)
                        ? GangtingTechniques.triggerBarrierDamage(spellId, chargeScale)
                        : XuanyueTechniques.isTechnique(spellId)
                                ? XuanyueTechniques.triggerBarrierDamage(spellId, chargeScale)
                                : HanlanTechniques.isTechnique(spellId)
                                        ? HanlanTechniques.triggerBarrierDamage(spellId, chargeScale)
                                        : ChangqingTechniques.isTechnique(spellId)
                                                ? ChangqingTechniques.triggerBarrierDamage(spellId, chargeScale)
                        : "suigui_xingyun".equals(spellId)
                                ? SpellCharge.damage(800.0F, chargeScale)
                                : ElementalTechniques.triggerBarrierDamage(spellId, chargeScale);
    }

    /**
     * Prefers the synced id and falls back to the field when the synced string is blank.
     */
    public String spellId() {
        String synced = this.entityData.get(DATA_SPELL_ID);
        return synced.isBlank() ? spellId : synced;
    }

    /**
     * These getters read synced data, so they work on clients too; solarPowerSnapshot() returns
     * only the server field.
     */
    public float chargeScale() {
        return this.entityData.get(DATA_CHARGE_SCALE);
    }

    public boolean activated() {
        return this.entityData.get(DATA_ACTIVATED);
    }

    public int solarImpactTicks() {
        return this.entityData.get(DATA_SOLAR_IMPACT_TICKS);
    }

    public float solarPowerSnapshot() {
        return solarPowerSnapshot;
    }

    /**
     * Clamped to 0..100, so 130 becomes 100 and -5 becomes 0, then synced.
     */
    public void setMomentumSnapshot(float snapshot) {
        this.momentumSnapshot = Math.max(0.0F, Math.min(100.0F, snapshot));
        this.entityData.set(DATA_MOMENTUM_SNAPSHOT, this.momentumSnapshot);
    }

    public float momentumSnapshot() {
        return this.entityData.get(DATA_MOMENTUM_SNAPSHOT);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        tag.putString(
                "SpellId",
                spellId);
        tag.putBoolean("Activated", activated);
        tag.putFloat("ChargeScale", chargeScale);
        tag.putInt("SolarImpactTicks", solarImpactTicks);
        tag.putFloat("SolarPowerSnapshot", solarPowerSnapshot);
        tag.putFloat("FengleiMomentumSnapshot", momentumSnapshot);
        // The pierced set is stored as a plain int array of entity ids.
        tag.putIntArray("PiercedEntities", piercedEntities.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // A missing key reads as an empty string, which normalizeId then handles.
        spellId = ModSpells.normalizeId(tag.getString("SpellId"));
        this.entityData.set(DATA_SPELL_ID, spellId);
        activated = tag.getBoolean("Activated");
        // Missing keys fall back to the same defaults as a new projectile: charge 1.0, solar power
        // 50 and momentum 0, and loaded values are clamped the way live ones are.
        chargeScale = tag.contains("ChargeScale")
                ? SpellCharge.clamp(tag.getFloat("ChargeScale"))
                : 1.0F;
        this.entityData.set(DATA_CHARGE_SCALE, chargeScale);
        solarImpactTicks = Math.max(0, tag.getInt("SolarImpactTicks"));
        this.entityData.set(DATA_SOLAR_IMPACT_TICKS, solarImpactTicks);
        solarPowerSnapshot = tag.contains("SolarPowerSnapshot")
                ? Math.max(0.0F, Math.min(100.0F, tag.getFloat("SolarPowerSnapshot")))
                : 50.0F;
        momentumSnapshot = tag.contains("FengleiMomentumSnapshot")
                ? Math.max(0.0F, Math.min(100.0F, tag.getFloat("FengleiMomentumSnapshot")))
                : 0.0F;
        this.entityData.set(DATA_MOMENTUM_SNAPSHOT, momentumSnapshot);
        piercedEntities.clear();
        for (int entityId : tag.getIntArray("PiercedEntities")) piercedEntities.add(entityId);
        // Restores a landed dari_zhen as stationary, and sets the synced activated flag, which is
        // not otherwise rebuilt on load.
        if (activated && "dari_zhen".equals(spellId)) {
            this.entityData.set(DATA_ACTIVATED, true);
            this.setDeltaMovement(Vec3.ZERO);
            this.noPhysics = true;
        }
    }
}
