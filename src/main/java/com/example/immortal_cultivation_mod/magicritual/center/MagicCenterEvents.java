/*
 * Routes game events into the magic center systems. It registers the ritual data manager on
 * reload, turns a ritual dagger left-click on a center into an activation, and hands healing,
 * damage, explosion, lightning, projectile and entity-tick events to the forcefield and effect
 * helpers. Every handler is stateless. When a helper reports that it claimed an event, the handler
 * cancels it; otherwise the handler writes the adjusted amount back into the event.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class MagicCenterEvents {
    private MagicCenterEvents() {}

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // Adding the manager as a reload listener makes its data load again each time the server
        // reloads its data.
        event.addListener(CenterRitualManager.INSTANCE);
    }

    /**
     * Runs at highest priority so the click is cancelled before lower-priority listeners handle
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickCenter(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity().getMainHandItem().is(ModItems.RITUAL_DAGGER.get())
                && event.getLevel().getBlockEntity(event.getPos()) instanceof MagicCenterBlockEntity) {
            // Cancelling on both client and server keeps the dagger from starting to mine the
            // center block on either side.
            event.setCanceled(true);
            // Activation runs only on the server and only for the START action, so one press fires
            // once and not again on the later actions of the same click.
            if (!event.getLevel().isClientSide
                    && event.getEntity() instanceof ServerPlayer player
                    && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                CenterTransformationService.activate(player, event.getPos(), player.getMainHandItem());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        event.setAmount(CenterEffectSupport.adjustHealing(event.getEntity(), event.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Forcefield interception is checked first; when it blocks the hit, the event is cancelled
        // and the damage adjustment is skipped.
        if (ForcefieldCenterBehavior.interceptDamage(event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Otherwise the amount is replaced by whatever the center effect adjustment returns for
        // this entity and damage source.
        event.setAmount(CenterEffectSupport.adjustIncomingDamage(event.getEntity(), event.getSource(), event.getAmount()));
    }

    /**
     * Lowest priority lets every other listener edit the affected block list first, so the
     * forcefield filters the final list; only server levels are handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ForcefieldCenterBehavior.protectBlocksFromExplosion(level, event.getExplosion().center(), event.getAffectedBlocks());
        }
    }

    /**
     * Cancelling the event stops the strike from affecting this entity whenever the forcefield
     * claims it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        if (ForcefieldCenterBehavior.interceptLightningStrike(event.getEntity(), event.getLightning())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        // A cancelled pre-tick event skips that entity's tick for this game tick.
        if (ForcefieldCenterBehavior.enforceEntityPreTick(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // The location passed is the hit point from the ray trace result; a cancelled event means
        // the impact does not happen.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(event.getProjectile(), event.getRayTraceResult().getLocation())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Runs after every entity's tick with no result to act on, unlike the pre-tick hook, which
        // can cancel.
        ForcefieldCenterBehavior.enforceEntityPostTick(event.getEntity());
    }
}
