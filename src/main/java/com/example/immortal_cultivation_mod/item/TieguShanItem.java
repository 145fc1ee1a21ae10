/*
 * Makes an iron fan weapon that sneak-use toggles between closed and open. The open state is kept
 * as a custom-data flag, and the base attack damage modifier is rewritten with a +2 bonus while
 * open. Qi is split between the active amount handled by QiInfusedWeapon and a reserve stored on
 * the stack. rebalanceQi keeps active qi within the safe limit and the reserve within the
 * open-form limit, and it runs after each toggle, after each injection and on every server
 * inventory tick. GeckoLib plays triggered open and close animations and holds the open pose while
 * the flag is set.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TieguShanItem extends SwordItem implements GeoItem {
    /**
     * The flag is stored only as true, and closing removes it, so a missing key means closed.
     */
    private static final String OPEN_TAG = "ImmortalCultivationTieguShanOpen";
    private static final String RESERVED_QI_TAG = "ImmortalCultivationTieguShanReservedQi";
    private static final float CLOSED_ATTACK_BONUS = 0.0F;
    private static final float OPEN_ATTACK_BONUS = 2.0F;

    private static final RawAnimation OPEN_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold("animation.tiegu_shan.open");
    private static final RawAnimation CLOSE_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold("animation.tiegu_shan.close");

    /**
     * The GeckoLib animation cache for this item, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TieguShanItem(Item.Properties properties) {
        super(Tiers.IRON, properties.stacksTo(1)
                .durability(Tiers.IRON.getUses())
                .attributes(SwordItem.createAttributes(Tiers.IRON, CLOSED_ATTACK_BONUS, -2.4F)));
        GeoItem.registerSyncedAnimatable(this);
    }

    public static boolean isOpen(ItemStack stack) {
        return stack != null && stack.getItem() instanceof TieguShanItem
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(OPEN_TAG);
    }

    /**
     * This is false for null and for non-fan stacks, so it is not simply the negation of isOpen.
     */
    public static boolean isClosed(ItemStack stack) {
        return stack != null && stack.getItem() instanceof TieguShanItem && !isOpen(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking, the use passes so the normal item behaviour applies.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        boolean open = !isOpen(stack);
        // State changes happen only on the server, and the client still returns success through
        // sidedSuccess.
        if (!level.isClientSide) {
            setOpen(stack, open);
            if (player instanceof ServerPlayer serverPlayer) {
                WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.FAN);
            }
            if (level instanceof ServerLevel serverLevel) {
                // The trigger names "open" and "close" must match the triggerable animations
                // registered on the "form" controller.
                triggerAnim(player, GeoItem.getOrAssignId(stack, serverLevel), "form", open ? "open" : "close");
            }
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.tiegu_shan." + (open ? "opened" : "closed")), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Steps run in order: the flag first, then the damage modifier, then rebalanceQi, so the
     * limits are computed from the updated stack.
     */
    public static void setOpen(ItemStack stack, boolean open) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (open) {
            tag.putBoolean(OPEN_TAG, true);
        } else {
            tag.remove(OPEN_TAG);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        applyFormDamage(stack, open);
        rebalanceQi(stack);
    }

    /**
     * A missing tag or a negative stored value reads as 0.
     */
    public static double getReservedQi(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof TieguShanItem)) {
            return 0.0;
        }
        return Math.max(0.0, stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getDouble(RESERVED_QI_TAG));
    }

    /**
     * Room left under the open-form limit after active and reserved qi. For example, 600 - 250 -
     * 50 = 300.
     */
    static double remainingQiStorage(ItemStack stack) {
        return Math.max(0.0, openStorageLimit(stack) - QiInfusedWeapon.getQi(stack) - getReservedQi(stack));
    }

    /**
     * The amount is clamped to the remaining room, added to active qi, and then any overflow is
     * pushed into the reserve. For example, with safe 300, open 600, active 250, reserve 0 and 200
     * injected: 200 is stored, active becomes 450, and rebalancing leaves active at 300 and
     * reserve at 150. It returns 0 for amounts of 0.001 or less.
     */
    static double storeInjectedQi(ItemStack stack, double amount) {
        double stored = Math.min(Math.max(0.0, amount), remainingQiStorage(stack));
        if (stored <= 0.001) {
            return 0.0;
        }
        QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) + stored);
        rebalanceQi(stack);
        return stored;
    }

    // Moves qi above the current safe limit into the reserve, refills active qi from the reserve,
    // and caps the reserve so the total never exceeds the open-form limit.
    private static void rebalanceQi(ItemStack stack) {
        double activeQi = QiInfusedWeapon.getQi(stack);
        double reservedQi = getReservedQi(stack);
        double safeLimit = QiInfusedWeapon.storageLimit(stack);
        double openLimit = openStorageLimit(stack);
        double originalActiveQi = activeQi;
        double originalReservedQi = reservedQi;

        // Example: with safe 300, open 500, active 350 and reserve 0, the 50 excess moves to the
        // reserve. The room is then 0, and the reserve cap of 500 - 300 = 200 leaves it at 50.
        if (activeQi > safeLimit + 0.001) {
            double excess = activeQi - safeLimit;
            activeQi = safeLimit;
            reservedQi += excess;
        }

        double availableRoom = safeLimit - activeQi;
        // Example: with safe 150, active 100 and reserve 80, 50 is restored, giving active 150 and
        // reserve 30.
        if (reservedQi > 0.001 && availableRoom > 0.001) {
            double restored = Math.min(reservedQi, availableRoom);
            activeQi += restored;
            reservedQi -= restored;
        }

        double reserveCapacity = Math.max(0.0, openLimit - activeQi);
        reservedQi = Math.min(reservedQi, reserveCapacity);
        // The 0.001 tolerance skips writes caused by floating-point noise, so unchanged stacks are
        // not rewritten every tick.
        if (Math.abs(activeQi - originalActiveQi) > 0.001) {
            QiInfusedWeapon.setQi(stack, activeQi);
        }
        if (Math.abs(reservedQi - originalReservedQi) > 0.001) {
            setReservedQi(stack, reservedQi);
        }
    }

    private static double openStorageLimit(ItemStack stack) {
        // While closed, the open bonus scaled by attackDamageAddCoefficient is added to the base
        // damage, and while open it is not added here. The result is max(1, damage) × 100 ×
        // qiStorageMultiplier; for example, damage 6 with multiplier 1 gives 600.
        double openDamage = QiInfusedWeapon.baseAttackDamage(stack);
        if (!isOpen(stack)) {
            openDamage += OPEN_ATTACK_BONUS * QiInfusedWeapon.attackDamageAddCoefficient(stack);
        }
        return Math.max(1.0, openDamage) * 100.0 * WeaponRestrictionSystem.qiStorageMultiplier(stack);
    }

    private static void setReservedQi(ItemStack stack, double reservedQi) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A reserve of 0.001 or less removes the key instead of storing a near-zero value.
        if (reservedQi <= 0.001) {
            tag.remove(RESERVED_QI_TAG);
        } else {
            tag.putDouble(RESERVED_QI_TAG, reservedQi);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void applyFormDamage(ItemStack stack, boolean open) {
        // With a closed bonus of 0, the closed form matches the damage the constructor set up.
        double damageModifier = (double) Tiers.IRON.getAttackDamageBonus()
                + (open ? OPEN_ATTACK_BONUS : CLOSED_ATTACK_BONUS);
        ItemAttributeModifiers current = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        boolean foundBaseDamage = false;

        for (ItemAttributeModifiers.Entry entry : current.modifiers()) {
            // Only the base attack damage entry is replaced, keeping its slot, and every other
            // modifier is copied unchanged.
            if (entry.attribute().is(Attributes.ATTACK_DAMAGE)
                    && entry.modifier().id().equals(Item.BASE_ATTACK_DAMAGE_ID)) {
                builder.add(entry.attribute(), new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damageModifier,
                        AttributeModifier.Operation.ADD_VALUE), entry.slot());
                foundBaseDamage = true;
            } else {
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            }
        }

        // If the stack has no base damage entry, a main-hand one is added.
        if (!foundBaseDamage) {
            builder.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,
                    damageModifier, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }

        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // The reconcile runs on the server each tick, so limit changes made elsewhere are
        // corrected while the fan sits in an inventory.
        if (!level.isClientSide) {
            rebalanceQi(stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        double reservedQi = getReservedQi(stack);
        // The reserve line appears only when some reserve exists, above the base tooltip lines.
        if (reservedQi > 0.001) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.tiegu_shan.reserved_qi",
                    QiInfusedWeapon.format(reservedQi)).withStyle(ChatFormatting.DARK_AQUA));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private TieguShanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is created lazily on first request and then reused.
                if (renderer == null) {
                    renderer = new TieguShanItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // With a transition of 0, the idle state holds the open animation while the flag is set
        // and otherwise stops. The open and close animations are triggered from use.
        controllers.add(new AnimationController<>(this, "form", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            return isOpen(stack) ? state.setAndContinue(OPEN_ANIMATION) : PlayState.STOP;
        }).triggerableAnim("open", OPEN_ANIMATION).triggerableAnim("close", CLOSE_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
