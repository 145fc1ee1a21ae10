// Stand-in for Minecraft's LivingEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private float speed;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO, xxa, yya, zza, attackAnim, oAttackAnim;
    public int hurtTime, hurtDuration, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT);
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { LivingHealEvent e = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount)); if (!e.isCanceled() && e.getAmount() > 0.0F && getHealth() > 0.0F) setHealth(getHealth() + e.getAmount()); }
    @Override protected double getDefaultGravity() { return 0.08D; }
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType() == null ? EntityDimensions.fixed(0.6F, 1.8F) : getType().getDimensions(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected void doPush(Entity entity) { entity.push(this); }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    /** Rolls entities/<type id> into spawnAtLocation, as the game does on death. */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
        // Takes the damage source's entity as the last damaging player and adds no luck; Minecraft
        // uses the recorded last attacking player and its luck.
        LootParams.Builder params = new LootParams.Builder((ServerLevel) level())
                .withParameter(LootContextParams.THIS_ENTITY, this).withParameter(LootContextParams.ORIGIN, position())
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity());
        if (recentlyHit) params.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, (net.minecraft.world.entity.player.Player) source.getEntity());
        LootTable.get(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType()).withPrefix("entities/")).getRandomItems(params.create(null), 0L, this::spawnAtLocation);
    }
    @Override public ItemStack getWeaponItem() { return getMainHandItem(); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    /**
     * Always 0 here; Minecraft returns the share of armor slots that hold an item.
     */
    public float getArmorCoverPercentage() { return 0.0F; }

    /**
     * Leaves out the invulnerability ticks, shield blocking, knockback, absorption, effect and
     * enchantment protection and hurt sound that Minecraft applies.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying() || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer damage = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, damage)).isCanceled()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        damage.setNewDamage(getDamageAfterArmorAbsorb(source, Math.max(0.0F, damage.getNewDamage())));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, damage));
        if (damage.getNewDamage() > 0.0F) setHealth(getHealth() - damage.getNewDamage());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, damage));
        hurtTime = hurtDuration = 10;
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }
    protected void hurtArmor(DamageSource source, float amount) {}
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        hurtArmor(source, amount);
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float absorbed = armor - amount / (2.0F + toughness / 4.0F);
        return amount * (1.0F - (absorbed < armor * 0.2F ? armor * 0.2F : Math.min(absorbed, 20.0F)) / 25.0F);
    }
    /**
     * Adds no absorption and posts no totem event or animation, all of which Minecraft's totem
     * does.
     */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) if (getItemInHand(hand).is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) {
            getItemInHand(hand).shrink(1); setHealth(1.0F); removeAllEffects();
            addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.REGENERATION, 900, 1)); addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 800, 0)); return true;
        }
        return false;
    }
    /**
     * Only drops loot; Minecraft also marks the entity dead, sets the dying pose, credits the
     * killer and drops experience and equipment.
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled() || isRemoved() || !(level() instanceof ServerLevel server)) return;
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>(); captureDrops(drops);
        boolean recentlyHit = source.getEntity() instanceof net.minecraft.world.entity.player.Player;
        dropFromLootTable(source, recentlyHit); dropCustomDeathLoot(server, source, recentlyHit); captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) drops.forEach(server::addFreshEntity);
    }
    /**
     * Ignores knockback resistance and still halves horizontal motion on zero strength, where
     * Minecraft scales by resistance and does nothing at zero.
     */
    public void knockback(double strength, double x, double z) { LivingKnockBackEvent e = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z)); if (e.isCanceled()) return; strength = e.getStrength(); x = e.getRatioX(); z = e.getRatioZ(); Vec3 d = new Vec3(x, 0.0D, z).normalize().scale(strength); setDeltaMovement(getDeltaMovement().x / 2.0D - d.x, onGround() ? Math.min(0.4D, getDeltaMovement().y / 2.0D + strength) : getDeltaMovement().y, getDeltaMovement().z / 2.0D - d.z); hasImpulse = true; }
    /**
     * Ignores difficulty; in Minecraft canAttack is false for players on peaceful.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator())); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity entity) { if (entity instanceof LivingEntity l) lastHurtMob = l; }
    public void aiStep() {}
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    /**
     * These three return fixed values; Minecraft reads flight, sleep and main arm from entity
     * state.
     */
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /**
     * Ignores partialTick; Minecraft interpolates from oAttackAnim.
     */
    public float getAttackAnim(float partialTick) { return attackAnim; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Restarts the swing on every call and ignores updateSelf; Minecraft skips restarts mid-swing
     * and sends the animation to clients.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { ItemStack held = getItemInHand(hand); if (!held.isEmpty() && held.getItem().onEntitySwing(held, this)) return; swinging = true; swingTime = 0; swingingArm = hand; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Added effects apply no attribute modifiers or start callbacks here, unlike Minecraft.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) { if (!EventHooks.canMobEffectBeApplied(this, effect, source)) return false; MobEffectInstance old = activeEffects.get(effect.getEffect()); if (old == null) { activeEffects.put(effect.getEffect(), effect); return true; } return old.update(effect); }
    public void forceAddEffect(MobEffectInstance effect, Entity source) { if (EventHooks.canMobEffectBeApplied(this, effect, source)) activeEffects.put(effect.getEffect(), effect); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public void onItemPickup(net.minecraft.world.entity.item.ItemEntity item) {}
    public void take(Entity entity, int amount) {}
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getArmorSlots() { List<ItemStack> l = new ArrayList<>(); for (EquipmentSlot s : EquipmentSlot.values()) if (s.isArmor()) l.add(getItemBySlot(s)); return l; }
    public Iterable<ItemStack> getAllSlots() { List<ItemStack> l = new ArrayList<>(); for (EquipmentSlot s : EquipmentSlot.values()) l.add(getItemBySlot(s)); return l; }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public boolean isBlocking() { return false; }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    /**
     * Posts no use-start event, so handlers cannot cancel the use or change its duration as in
     * NeoForge.
     */
    public void startUsingItem(InteractionHand hand) { ItemStack stack = getItemInHand(hand); if (stack.isEmpty() || isUsingItem()) return; useItem = stack; useItemRemaining = stack.getUseDuration(this); usedHand = hand; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public void releaseUsingItem() { if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining); stopUsingItem(); }

    /**
     * Only health is saved here; Minecraft also stores effects, attributes, timers and more.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
