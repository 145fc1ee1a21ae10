/*
 * Makes a GeckoLib-animated hat that fits only the Curios "head_accessory" slot, and only for a
 * player who passes NoobAchievement.hasReward. Once equipped it stays locked in that slot and is
 * kept on death. GeckoLib gets the renderer from the provider below and runs a single controller.
 * Each frame that controller picks the looping run or idle animation from how far the wearer moved
 * since the previous tick.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class NoobHatItem extends Item implements GeoItem, ICurioItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.noob_hat.idle");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.noob_hat.run");

    /**
     * Holds the per-item animation state GeckoLib tracks; getAnimatableInstanceCache returns it
     * unchanged.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public NoobHatItem(Properties properties) {
        super(properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private NoobHatItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request and then reused by this provider, so the
                // model is not rebuilt every frame.
                if (this.renderer == null) {
                    this.renderer = new NoobHatItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches between run and idle with no blending, and
        // setAndContinue keeps the chosen loop playing.
        controllers.add(new AnimationController<>(this, "movement", 0, state -> state.setAndContinue(isWearerMoving(state) ? RUN : IDLE)));
    }

    private static boolean isWearerMoving(AnimationState<NoobHatItem> state) {
        if (state.getData(DataTickets.ENTITY) instanceof LivingEntity wearer) {
            double movedX = wearer.getX() - wearer.xOld;
            double movedZ = wearer.getZ() - wearer.zOld;
            // Comparing squared horizontal distance against 1.0E-5 (about 0.0032 blocks per tick)
            // avoids a square root. For example, 0.003 on X and none on Z gives 9.0E-6, which
            // still counts as idle. Vertical motion is ignored, and with no living wearer in the
            // render data the hat stays idle.
            return movedX * movedX + movedZ * movedZ > 1.0E-5D;
        }
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "head_accessory".equals(slotContext.identifier())
                && slotContext.entity() instanceof Player player
                && NoobAchievement.hasReward(player);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // Returning false means Curios never lets the hat out of its slot once worn.
        return false;
    }

    @Override
    public ICurio.DropRule getDropRule(SlotContext slotContext, DamageSource source, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.ALWAYS_KEEP;
    }
}
