/*
 * Adds GeckoLib animation and rendering to a higher-tier weapon item described by a spec. The
 * constructor registers the item for synced animations, which allows the named attack animation to
 * be triggered from server code. A single controller loops an idle animation and holds a
 * triggerable attack animation, with both names built from spec.id. The renderer is created on
 * first request and reused.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HigherWeaponGeoItem extends HigherWeaponItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HigherWeaponGeoItem(HigherWeaponSpec spec, Item.Properties properties) {
        super(spec, properties);
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private HigherWeaponItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new HigherWeaponItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "main" blends over 3 ticks; for a spec id of "x" the idle loop is
        // "animation.x.idle" and the triggered attack is "animation.x.attack".
        controllers.add(new AnimationController<>(this, "main", 3, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("animation." + this.spec.id + ".idle")))
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation." + this.spec.id + ".attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
