// Stand-in for NeoForge's EventHooks: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class EventHooks {
    public static ItemEntityPickupEvent.Pre fireItemPickupPre(ItemEntity itemEntity, Player player) { return NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, itemEntity)); }
    public static void fireItemPickupPost(ItemEntity itemEntity, Player player, ItemStack copy) { NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, itemEntity, copy)); }
    /**
     * Always allows; NeoForge posts a griefing event and otherwise follows the mobGriefing game
     * rule.
     */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) { return true; }
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos().relative(direction.getOpposite())), entity)).isCanceled();
    }
    public static boolean canMobEffectBeApplied(LivingEntity entity, MobEffectInstance effect, Entity source) { MobEffectEvent.Applicable.Result r = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect, source)).getResult(); return r == MobEffectEvent.Applicable.Result.APPLY || r == MobEffectEvent.Applicable.Result.DEFAULT && entity.canBeAffected(effect); }
    public static EntityTickEvent.Pre fireEntityTickPre(Entity entity) { return NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)); }
    public static void fireEntityTickPost(Entity entity) { NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity)); }
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) { return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled(); }
}
