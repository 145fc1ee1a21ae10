/*
 * Implements a netherite-tier sword item that makes its holder punch with the left hand when used
 * from the main hand. While a real bracer is held, it keeps marked companion copies in the
 * player's offhand and chest slot. The server-side sync methods save the player's displaced
 * offhand and chest items into the player's persistent data under flag keys. The restore methods
 * put those items back and clear the flags once a real bracer leaves the main hand. use,
 * interactLivingEntity and useOn each play a client-side offhand swing and call leftHandPunch on
 * the server, while NPCs go through syncNpcOffhandCompanion and punchNpc instead.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Heavy iron bracer: a melee weapon held in the main hand.
 * Using it strikes with the left hand; a debug copy of the bracer placed in the offhand
 * (and a debug chestplate in the chest slot) lets the left-hand model render.
 */
public class HeavyIronBracerItem extends SwordItem implements GeoItem {
    /**
     * Custom-data key whose true value marks a stack as a companion copy rather than a real
     * bracer; createDebugStack writes it and isDebugStack reads it.
     */
    private static final String DEBUG_STACK_TAG = "ImmortalCultivationHeavyIronBracerDebug";
    /**
     * Persistent-data flag that is set while the offhand companion is in effect; it decides
     * whether the current offhand item is saved (first sync) or moved into the inventory (later
     * syncs).
     */
    private static final String COMPANION_ACTIVE_TAG = "ImmortalCultivationHeavyIronBracerCompanionActive";
    /**
     * Persistent-data key holding the serialized offhand stack that was in place when the
     * companion was first applied; it is absent when that offhand was empty.
     */
    private static final String STORED_OFFHAND_TAG = "ImmortalCultivationHeavyIronBracerStoredOffhand";
    /**
     * Chest-slot counterparts of the two keys above, used by syncChestplateCompanion and
     * restoreStoredChestplate in the same way.
     */
    private static final String CHESTPLATE_ACTIVE_TAG = "ImmortalCultivationHeavyIronBracerChestplateActive";
    private static final String STORED_CHESTPLATE_TAG = "ImmortalCultivationHeavyIronBracerStoredChestplate";

    /**
     * Per-animatable GeckoLib cache handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HeavyIronBracerItem(Item.Properties properties) {
        // Defaults to 2032 durability and 9 total attack damage.
        this(properties, 2032, 9.0F);
    }

    public HeavyIronBracerItem(Item.Properties properties, int durability, float totalAttackDamage) {
        // The damage given to createAttributes is the total minus the netherite tier bonus, so the
        // two add back up to totalAttackDamage; with the default 9.0 and the tier's 4.0 bonus the
        // item contributes 5.0, and -2.4 is the attack speed modifier.
        super(Tiers.NETHERITE, properties.durability(durability)
                .attributes(SwordItem.createAttributes(
                        Tiers.NETHERITE,
                        totalAttackDamage - Tiers.NETHERITE.getAttackDamageBonus(),
                        -2.4F)));
    }

    /**
     * Returns true only for a bracer or fist bone stack whose custom data holds the marker as
     * true; a stack without custom data is read through CustomData.EMPTY, so a missing key yields
     * false.
     */
    public static boolean isDebugStack(ItemStack stack) {
        if (!isBracerItem(stack)) {
            return false;
        }
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag().getBoolean(DEBUG_STACK_TAG);
    }

    /**
     * A real stack is either bracer item type without the marker; null or any other item gives
     * false.
     */
    public static boolean isRealStack(ItemStack stack) {
        return isBracerItem(stack) && !isDebugStack(stack);
    }

    /**
     * Null-safe item-type check covering both items that share this class's behavior.
     */
    private static boolean isBracerItem(ItemStack stack) {
        return stack != null && (stack.is(ModItems.HEAVY_IRON_BRACER.get())
                || stack.is(ModItems.YAOYUAN_FIST_BONE.get()));
    }

    /**
     * Recognizes the two companion chestplate items by item type alone; unlike isDebugStack it
     * checks no tag.
     */
    public static boolean isDebugChestplate(ItemStack stack) {
        return stack != null && (stack.is(ModItems.HEAVY_IRON_BRACER_CHESTPLATE_DEBUG.get())
                || stack.is(ModItems.YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG.get()));
    }

    /**
     * Ensures a debug copy of the bracer sits in the offhand while a real bracer is held,
     * saving the previous offhand item so it can be restored later. Runs on the server; the
     * debug stack is recognized by its custom data tag.
     */
    public static void syncOffhandCompanion(ServerPlayer player) {
        // Once the main hand no longer holds a real bracer, everything swapped in is undone
        // instead of synced.
        if (!isRealStack(player.getMainHandItem())) {
            restoreStoredOffhand(player);
            return;
        }
        // The chest slot is synced before any offhand work.
        syncChestplateCompanion(player);
        CompoundTag persistentData = player.getPersistentData();
        ItemStack offhand = player.getOffhandItem();

        // An existing companion is kept only if the flag is set and it matches the main-hand item
        // type; otherwise it is cleared so a fresh one is made below, e.g. after switching from a
        // bracer to a fist bone.
        if (isDebugStack(offhand)) {
            if (!persistentData.getBoolean(COMPANION_ACTIVE_TAG)
                    || !offhand.is(player.getMainHandItem().getItem())) {
                player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                offhand = ItemStack.EMPTY;
            } else {
                return;
            }
        }

        // On the first sync the current offhand is saved (or an old stored entry dropped when it
        // is empty) and later overwritten by the companion; on later syncs a real item the player
        // put in the offhand goes to the inventory instead, so the saved original is never
        // replaced.
        if (!persistentData.getBoolean(COMPANION_ACTIVE_TAG)) {
            persistentData.putBoolean(COMPANION_ACTIVE_TAG, true);
            if (offhand.isEmpty()) {
                persistentData.remove(STORED_OFFHAND_TAG);
            } else {
                persistentData.put(STORED_OFFHAND_TAG, offhand.saveOptional(player.registryAccess()));
            }
        } else if (!offhand.isEmpty() && !isDebugStack(offhand)) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            returnToInventory(player, offhand);
        }

        // Clears stray marked copies from the main inventory and armor lists while sparing the
        // offhand slot.
        removeDebugCopies(player, false);

        // After the steps above the offhand is either empty or already a companion, so a new copy
        // is only inserted into an empty slot.
        if (!isDebugStack(player.getOffhandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, createDebugStack(player.getMainHandItem().getItem()));
        }
    }

    /**
     * NPC counterpart: puts a debug copy in an empty offhand while a real bracer is held and
     * removes it otherwise. No offhand state is saved or restored.
     */
    public static void syncNpcOffhandCompanion(net.minecraft.world.entity.PathfinderMob npc) {
        // Unlike the player version, no original offhand item is stored, so an NPC's own offhand
        // item is left untouched.
        ItemStack offhand = npc.getOffhandItem();
        if (isRealStack(npc.getMainHandItem())) {
            // Only an empty offhand or an existing companion may be written to.
            if (offhand.isEmpty() || isDebugStack(offhand)) {
                // Replaces the slot when it is empty or when the companion is the wrong item type
                // for the main hand.
                if (!isDebugStack(offhand)
                        || !offhand.is(npc.getMainHandItem().getItem())) {
                    npc.setItemSlot(EquipmentSlot.OFFHAND, createDebugStack(npc.getMainHandItem().getItem()));
                }
                // A zero drop chance keeps the companion from being dropped when the NPC dies.
                npc.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
            }
        } else if (isDebugStack(offhand)) {
            npc.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    public static void restoreStoredOffhand(ServerPlayer player) {
        // The chest slot is restored before the offhand.
        restoreStoredChestplate(player);
        CompoundTag persistentData = player.getPersistentData();
        boolean companionWasActive = persistentData.getBoolean(COMPANION_ACTIVE_TAG);
        // Without the flag nothing was saved, so only a stray companion in the offhand is cleared.
        if (!companionWasActive) {
            if (isDebugStack(player.getOffhandItem())) {
                player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            }
            return;
        }

        // All copies are removed, including the one in the offhand; any real item the player then
        // has in the offhand goes to the inventory so the stored stack can take the slot.
        removeDebugCopies(player, true);
        ItemStack currentOffhand = player.getOffhandItem();
        if (!currentOffhand.isEmpty()) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            returnToInventory(player, currentOffhand);
        }

        // A missing key means the offhand was empty when it was saved, so the slot becomes empty.
        ItemStack stored = persistentData.contains(STORED_OFFHAND_TAG)
                ? ItemStack.parseOptional(player.registryAccess(), persistentData.getCompound(STORED_OFFHAND_TAG))
                : ItemStack.EMPTY;
        player.setItemSlot(EquipmentSlot.OFFHAND, stored);

        // Removing both keys returns the state to inactive, so the next sync saves the offhand
        // afresh.
        persistentData.remove(STORED_OFFHAND_TAG);
        persistentData.remove(COMPANION_ACTIVE_TAG);
    }

    /**
     * Mirrors syncOffhandCompanion for the chest slot, picking the companion chestplate that
     * matches the main-hand item.
     */
    private static void syncChestplateCompanion(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        ItemStack chestplate = player.getItemBySlot(EquipmentSlot.CHEST);
        Item expectedChestplate = debugChestplateFor(player.getMainHandItem());

        if (isDebugChestplate(chestplate)) {
            if (!persistentData.getBoolean(CHESTPLATE_ACTIVE_TAG)
                    || !chestplate.is(expectedChestplate)) {
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                chestplate = ItemStack.EMPTY;
            } else {
                return;
            }
        }

        // Unlike the offhand path, a saved chest item is taken out of the slot right away; an
        // empty chest slot clears any old stored entry.
        if (!persistentData.getBoolean(CHESTPLATE_ACTIVE_TAG)) {
            persistentData.putBoolean(CHESTPLATE_ACTIVE_TAG, true);
            if (chestplate.isEmpty()) {
                persistentData.remove(STORED_CHESTPLATE_TAG);
            } else {
                persistentData.put(STORED_CHESTPLATE_TAG, chestplate.saveOptional(player.registryAccess()));
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
        } else if (!chestplate.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            returnToInventory(player, chestplate);
        }

        // With includeChestSlot false, the stack currently equipped in the chest slot is spared,
        // compared by reference.
        removeDebugChestplateCopies(player, false);

        // Compared by item type, since companion chestplates carry no marker tag.
        if (!player.getItemBySlot(EquipmentSlot.CHEST).is(expectedChestplate)) {
            player.setItemSlot(EquipmentSlot.CHEST, createDebugChestplate(expectedChestplate));
        }
    }

    private static void restoreStoredChestplate(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        boolean chestplateWasActive = persistentData.getBoolean(CHESTPLATE_ACTIVE_TAG);
        // Without the flag nothing was saved, so only a companion chestplate in the chest slot is
        // cleared.
        if (!chestplateWasActive) {
            if (isDebugChestplate(player.getItemBySlot(EquipmentSlot.CHEST))) {
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
            return;
        }

        // Removes every copy, returns any other worn chest item to the inventory, then re-equips
        // the stored stack or leaves the slot empty.
        removeDebugChestplateCopies(player, true);
        ItemStack currentChestplate = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!currentChestplate.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            returnToInventory(player, currentChestplate);
        }

        ItemStack stored = persistentData.contains(STORED_CHESTPLATE_TAG)
                ? ItemStack.parseOptional(player.registryAccess(), persistentData.getCompound(STORED_CHESTPLATE_TAG))
                : ItemStack.EMPTY;
        player.setItemSlot(EquipmentSlot.CHEST, stored);

        persistentData.remove(STORED_CHESTPLATE_TAG);
        persistentData.remove(CHESTPLATE_ACTIVE_TAG);
    }

    /**
     * Builds a fresh stack of the same item type, adds the marker to its custom data and gives it
     * a translated custom name; the marker is what isDebugStack and isRealStack use to tell it
     * apart.
     */
    private static ItemStack createDebugStack(Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(DEBUG_STACK_TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.immortal_cultivation_mod.heavy_iron_bracer_debug"));
        return stack;
    }

    /**
     * A fist bone in the main hand selects the fist bone chestplate; anything else, including a
     * bracer, selects the bracer chestplate.
     */
    private static Item debugChestplateFor(ItemStack mainHand) {
        return mainHand.is(ModItems.YAOYUAN_FIST_BONE.get())
                ? ModItems.YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG.get()
                : ModItems.HEAVY_IRON_BRACER_CHESTPLATE_DEBUG.get();
    }

    private static ItemStack createDebugChestplate(Item chestplateItem) {
        ItemStack stack = new ItemStack(chestplateItem);
        // Makes the copy unbreakable; the false argument is the flag for showing this in the
        // tooltip.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        return stack;
    }

    /**
     * Scans the main inventory and armor lists by index and empties every marked copy; the offhand
     * is cleared too only when includeOffhand is true, as on the restore path.
     */
    private static void removeDebugCopies(ServerPlayer player, boolean includeOffhand) {
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            if (isDebugStack(player.getInventory().items.get(slot))) {
                player.getInventory().items.set(slot, ItemStack.EMPTY);
            }
        }
        for (int slot = 0; slot < player.getInventory().armor.size(); slot++) {
            if (isDebugStack(player.getInventory().armor.get(slot))) {
                player.getInventory().armor.set(slot, ItemStack.EMPTY);
            }
        }
        if (includeOffhand && isDebugStack(player.getOffhandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Clears companion chestplates from the main inventory and armor lists, and from the offhand
     * whatever the flag.
     */
    private static void removeDebugChestplateCopies(ServerPlayer player, boolean includeChestSlot) {
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            if (isDebugChestplate(player.getInventory().items.get(slot))) {
                player.getInventory().items.set(slot, ItemStack.EMPTY);
            }
        }
        ItemStack equippedChestplate = player.getItemBySlot(EquipmentSlot.CHEST);
        for (int slot = 0; slot < player.getInventory().armor.size(); slot++) {
            ItemStack stack = player.getInventory().armor.get(slot);
            // Reference comparison spares only the exact equipped stack unless includeChestSlot is
            // true.
            if (isDebugChestplate(stack) && (includeChestSlot || stack != equippedChestplate)) {
                player.getInventory().armor.set(slot, ItemStack.EMPTY);
            }
        }
        if (isDebugChestplate(player.getOffhandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Inventory.add shrinks the stack it is given as items fit, so anything left in the copy had
     * no room and is dropped at the player.
     */
    private static void returnToInventory(ServerPlayer player, ItemStack stack) {
        ItemStack remaining = stack.copy();
        player.getInventory().add(remaining);
        if (!remaining.isEmpty()) {
            player.drop(remaining, false);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || !isRealStack(stack)) {
            return InteractionResultHolder.pass(stack);
        }

        if (level.isClientSide) {
            forceClientOffhandSwing(player);
        } else if (player instanceof ServerPlayer serverPlayer) {
            leftHandPunch(serverPlayer, findLookTarget(serverPlayer));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !isRealStack(stack)) {
            return InteractionResult.PASS;
        }

        if (player.level().isClientSide) {
            forceClientOffhandSwing(player);
        } else if (player instanceof ServerPlayer serverPlayer) {
            leftHandPunch(serverPlayer, target);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || context.getHand() != InteractionHand.MAIN_HAND
                || !isRealStack(context.getItemInHand())) {
            return InteractionResult.PASS;
        }

        if (context.getLevel().isClientSide) {
            forceClientOffhandSwing(player);
        } else if (player instanceof ServerPlayer serverPlayer) {
            leftHandPunch(serverPlayer, null);
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    /**
     * Attacks only a non-null target that is attackable and not removed, then restarts the swing
     * and plays it on the off hand; the true argument also sends the swing to the player's own
     * client.
     */
    public static void leftHandPunch(ServerPlayer player, Entity target) {
        if (target != null && target.isAttackable() && !target.isRemoved()) {
            player.attack(target);
        }
        resetOffhandSwing(player);
        player.swing(InteractionHand.OFF_HAND, true);
    }

    /**
     * Lets an NPC strike with the bracer: a light attack uses {@code doHurtTarget}, a heavy
     * attack goes through {@link CombatStateManager#performNpcHeavyAttack}, followed by a
     * left-hand swing. Returns whether the attack landed.
     */
    public static boolean punchNpc(PathfinderMob attacker, Entity target, boolean heavy) {
        // Keep the left-hand debug copy in place before striking.
        syncNpcOffhandCompanion(attacker);
        // Checked after syncing, so the companion is updated even when no attack happens; a null,
        // self or dead target returns false.
        if (!isRealStack(attacker.getMainHandItem()) || target == null || target == attacker
                || !target.isAlive()) {
            return false;
        }
        // A heavy attack's success comes from CombatStateManager; a light one uses the vanilla mob
        // attack result.
        boolean landed = heavy
                ? CombatStateManager.performNpcHeavyAttack(attacker, target)
                : attacker.doHurtTarget(target);
        attacker.swing(InteractionHand.OFF_HAND, true);
        return landed;
    }

    /**
     * Client-side only: restarts the swing locally without broadcasting it.
     */
    public static void forceClientOffhandSwing(Player player) {
        resetOffhandSwing(player);
        player.swing(InteractionHand.OFF_HAND);
    }

    private static void resetOffhandSwing(Player player) {
        // Restart the swing so the offhand animation plays from the beginning.
        player.swinging = false;
        player.swingTime = -1;
        player.swingingArm = InteractionHand.OFF_HAND;
    }

    /**
     * Casts a ray from the eyes along the look direction for the interaction range. The search box
     * is the player's box stretched along that ray and grown by one block. Only pickable,
     * attackable, non-spectator entities other than the player count, and null is returned when
     * nothing is hit.
     */
    private static Entity findLookTarget(ServerPlayer player) {
        double range = player.entityInteractionRange();
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range));
        AABB search = player.getBoundingBox()
                .expandTowards(end.subtract(start))
                .inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, start, end, search,
                entity -> entity.isPickable() && entity.isAttackable()
                        && entity != player && !entity.isSpectator());
        // Hits on model bone parts resolve to their parent entity.
        return hit == null ? null : ModelBonePartEntity.resolveParent(hit.getEntity());
    }

    /**
     * The renderer is built on first request and reused after that.
     */
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private HeavyIronBracerItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new HeavyIronBracerItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    /**
     * No controllers are registered, so the model is drawn without animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
