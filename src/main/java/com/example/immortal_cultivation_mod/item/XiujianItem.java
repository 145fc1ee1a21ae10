/*
 * Launches flying needles from the player's inventory, either while the Xiujian is held in the
 * main hand or, with an empty main hand, while it is worn in a back accessory slot. fireNeedle
 * checks canFire, picks a needle slot, spawns a one-needle projectile carrying the needle's qi,
 * then wears the needle, plays a sound and broadcasts a firing animation. The item also limits
 * itself to back accessory slots and creates its GeckoLib renderer lazily.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class XiujianItem extends Item implements GeoItem, ICurioItem {
    private static final String BACK_ACCESSORY = "back_accessory";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public XiujianItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /**
     * Scans every back accessory curio slot for a Xiujian; a player without a curios inventory or
     * without that slot type counts as not equipped.
     */
    public static boolean isEquipped(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY).map(back -> {
                    for (int slot = 0; slot < back.getStacks().getSlots(); slot++) {
                        if (back.getStacks().getStackInSlot(slot).is(ModItems.XIUJIAN.get())) {
                            return true;
                        }
                    }
                    return false;
                }))
                .orElse(false);
    }

    /**
     * Firing needs either the Xiujian in the main hand, or an empty main hand with it worn on the
     * back, plus at least one needle anywhere in the main inventory.
     */
    public static boolean canFire(Player player) {
        return (isHeld(player) || (player.getMainHandItem().isEmpty() && isEquipped(player)))
                && findTopmostNeedleSlot(player) >= 0;
    }

    public static boolean isHeld(Player player) {
        return player.getMainHandItem().is(ModItems.XIUJIAN.get());
    }

    public static boolean fireNeedle(ServerPlayer player) {
        // Shots fired while the Xiujian is not held, that is from the back, are explosive.
        return fireNeedle(player, !isHeld(player));
    }

    public static boolean fireNeedle(ServerPlayer player, boolean explosive) {
        if (!canFire(player)) {
            return false;
        }
        int slot = findTopmostNeedleSlot(player);
        if (slot < 0) {
            return false;
        }

        ItemStack needle = player.getInventory().items.get(slot);
        // The projectile gets a one-count copy of the needle stack; qi and injected damage are
        // read before the needle is worn, so the projectile carries the pre-shot values.
        ItemStack projectileStack = needle.copyWithCount(1);
        double launchQi = QiInfusedWeapon.getQi(needle);
        float injectedQiDamage = QiInfusedWeapon.injectedQiDamage(needle);
        FlyingNeedleEntity projectile = new FlyingNeedleEntity(
                player.serverLevel(), player, projectileStack, injectedQiDamage, launchQi, explosive);
        // Speed 3.35 with zero inaccuracy, aimed along the player's current pitch and yaw.
        projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 3.35F, 0.0F);
        player.serverLevel().addFreshEntity(projectile);

        // Creative players keep the needle's injected damage and durability.
        if (!player.getAbilities().instabuild) {
            QiInfusedWeapon.consumeInjectedQiDamage(needle, injectedQiDamage);
            damageNeedle(needle);
            player.getInventory().setChanged();
        }

        player.serverLevel().playSound(
                null,
                player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.8F, 1.55F);
        // The left-hand animation is used only when the Xiujian is held and the main arm is not
        // the right one; back shots always use the right-hand animation.
        int firingAnimation = isHeld(player) && player.getMainArm() != HumanoidArm.RIGHT
                ? CombatPayloads.XIUJIAN_FIRE_LEFT_ANIMATION : CombatPayloads.XIUJIAN_FIRE_RIGHT_ANIMATION;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new CombatPayloads.ClientboundSwordComboAnimationPayload(
                        player.getUUID(), firingAnimation));
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Searches inventory slots from 9 to the end first, then hotbar slots 0 to 8, so needles
     * outside the hotbar are used up first; returns -1 when none is found.
     */
    private static int findTopmostNeedleSlot(Player player) {
        int size = player.getInventory().items.size();
        for (int slot = 9; slot < size; slot++) {
            if (player.getInventory().items.get(slot).is(ModItems.FLYING_NEEDLE.get())) {
                return slot;
            }
        }
        for (int slot = 0; slot < Math.min(9, size); slot++) {
            if (player.getInventory().items.get(slot).is(ModItems.FLYING_NEEDLE.get())) {
                return slot;
            }
        }
        return -1;
    }

    private static void damageNeedle(ItemStack needle) {
        // A shot that would bring damage to or past the maximum removes one needle instead of
        // setting the damage.
        int nextDamage = needle.getDamageValue() + FlyingNeedleItem.DURABILITY_PER_SHOT;
        if (nextDamage >= needle.getMaxDamage()) {
            needle.shrink(1);
        } else {
            needle.setDamageValue(nextDamage);
        }
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only slots identified as back_accessory accept this item.
        return BACK_ACCESSORY.equals(slotContext.identifier());
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private XiujianItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request and reused by this provider afterwards.
                if (renderer == null) {
                    renderer = new XiujianItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * No animation controllers are registered.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
