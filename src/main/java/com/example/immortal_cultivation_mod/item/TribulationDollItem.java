/*
 * Lets an equipped doll take a player's death in place of the player. A highest-priority death
 * listener cancels the death when trySubstitute succeeds. That call uses up one doll and frees the
 * player from control effects and combat state. It sets health to an eighth of the maximum and
 * teleports the player to a solid spot 3 to 6 blocks away. It also leaves an unsaved item display
 * of the doll at the death spot and queues a Substitution in the shared static list. Each server
 * tick then animates every queued entry and drops it after 20 ticks, and server stop discards
 * whatever is left.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class TribulationDollItem extends Item implements ICurioItem {
    /**
     * Red dust particle used both for the burst at the death spot and for the thread drawn each
     * tick from that spot to the player.
     */
    private static final DustParticleOptions THREAD =
            new DustParticleOptions(new Vector3f(0.85f, 0.035f, 0.08f), 0.65f);
    /**
     * Running substitution animations: trySubstitute appends, tickEffects prunes, and server stop
     * empties it.
     */
    private static final List<Substitution> EFFECTS = new ArrayList<>();
    /**
     * When true, a substitution also strips every harmful effect, and the tooltip gains an extra
     * line.
     */
    private final boolean purified;

    /**
     * Highest priority lets the substitution decide before normal listeners run; already-cancelled
     * deaths and non-server players are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && trySubstitute(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    public TribulationDollItem(Properties properties, boolean purified) {
        super(properties);
        this.purified = purified;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Equips only into the Curios slot whose identifier is "charm".
        return "charm".equals(context.identifier());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.tribulation_doll").withStyle(ChatFormatting.GRAY));
        if (purified) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.tribulation_doll.cleanse").withStyle(ChatFormatting.GRAY));
        }
    }

    public static boolean trySubstitute(ServerPlayer player, DamageSource source) {
        // Only deaths credited to an entity qualify, and falls, suffocation, drowning, lava,
        // burning, void, kill commands and anything that bypasses invulnerability are always
        // refused.
        if (source.getEntity() == null || source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FALL) || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Takes the first doll found in any curio slot; whether it is purified is read from that
        // same stack.
        Optional<SlotResult> equipped = CuriosApi.getCuriosInventory(player)
                .flatMap(h -> h.findFirstCurio(s -> s.getItem() instanceof TribulationDollItem));
        if (equipped.isEmpty()) {
            return false;
        }
        // The destination is searched before anything is consumed, so a failed search leaves the
        // doll in place and the death goes through.
        Vec3 destination = safeDestination(player);
        if (destination == null) {
            return false;
        }

        ItemStack stack = equipped.get().stack();
        boolean cleanse = ((TribulationDollItem) stack.getItem()).purified;
        // The one-item copy is taken before shrinking, because shrinking a stack of one leaves it
        // empty; the copy feeds the display entity and the later break particles.
        ItemStack visual = stack.copyWithCount(1);
        Vec3 origin = player.position();
        stack.shrink(1);

        // Dismounts the player and clears lock-in effects, a Fuchen binding and combat state, so
        // the player is free to act at the new spot.
        player.stopRiding();
        player.removeEffect(ModEffects.DAZE);
        player.removeEffect(ModEffects.DINGSHEN);
        player.removeEffect(ModEffects.FROZEN);
        player.removeEffect(ModEffects.TECHNIQUE_SLOW);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        FuchenItem.releaseBoundTarget(player);
        CombatStateManager.clear(player);
        if (cleanse) {
            // Iterates over a copy because removeEffect changes the live effect collection during
            // the loop.
            for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    player.removeEffect(effect.getEffect());
                }
            }
        }
        // For example, a maximum of 20 leaves the player at 2.5 health.
        player.setHealth(player.getMaxHealth() * 0.125f);
        player.fallDistance = 0.0f;
        player.setDeltaMovement(Vec3.ZERO);
        // Flags the player so the zeroed velocity is sent to the client; the 20-tick
        // invulnerability window then covers the arrival.
        player.hurtMarked = true;
        player.invulnerableTime = 20;
        player.teleportTo(destination.x, destination.y, destination.z);

        ServerLevel level = player.serverLevel();
        // The anonymous subclass makes the display never get written to disk, so a leftover doll
        // does not persist in the world.
        Display.ItemDisplay doll = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level) {
            @Override
            public boolean shouldBeSaved() {
                return false;
            }
        };
        // The displayed item and its fixed transform are set by loading these NBT keys into the
        // entity.
        CompoundTag displayData = new CompoundTag();
        displayData.put("item", visual.save(level.registryAccess()));
        displayData.putString("item_display", "fixed");
        doll.load(displayData);
        doll.setPos(origin.add(0.0, 0.9, 0.0));
        doll.setYRot(player.getYRot());
        doll.setNoGravity(true);
        level.addFreshEntity(doll);
        level.sendParticles(THREAD, origin.x, origin.y + 0.9, origin.z, 90, 0.4, 0.8, 0.4, 0.08);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(ModItems.RED_WOOL_STRIP.get())),
                origin.x, origin.y + 0.9, origin.z, 48, 0.3, 0.7, 0.3, 0.14);
        level.playSound(null, BlockPos.containing(origin), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 1.3f);
        // The stored origin uses the same 0.9 lift as the display, and the start time is the
        // reference for the animation's age.
        EFFECTS.add(new Substitution(player, doll, visual, origin.add(0.0, 0.9, 0.0), level.getGameTime()));
        return true;
    }

    /**
     * Tries four rings of radius 3 to 6, starting at a random angle, with 24 angles 15 degrees
     * apart and height offsets in the order 0, +1, -1, +2, -2. That makes 480 candidates; the
     * first one that passes is returned, and null means none did.
     */
    private static Vec3 safeDestination(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.position();
        double phase = player.getRandom().nextDouble() * Math.PI * 2.0;
        for (int ring = 0; ring < 4; ring++) {
            double radius = 3.0 + ring;
            for (int angle = 0; angle < 24; angle++) {
                double radians = phase + angle * Math.PI / 12.0;
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    Vec3 candidate = new Vec3(origin.x + Math.cos(radians) * radius,
                            Math.floor(origin.y) + dy, origin.z + Math.sin(radians) * radius);
                    // The squared distance includes the vertical gap, so with the player at y
                    // 64.5, radius 6 and offset 0 give 36.25 and are skipped.
                    double distance = candidate.distanceToSqr(origin);
                    if (distance < 9.0 || distance > 36.0) {
                        continue;
                    }
                    BlockPos feet = BlockPos.containing(candidate);
                    // Both the feet and floor chunks must be loaded, the feet inside the world
                    // border, and the floor's top face sturdy.
                    if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below())
                            || !level.getWorldBorder().isWithinBounds(feet)
                            || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
                        continue;
                    }
                    // The player's own hitbox is shifted to the candidate and must stay inside the
                    // border and be free of blocks and liquid.
                    AABB box = player.getBoundingBox().move(candidate.subtract(origin));
                    if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(player, box)
                            || level.containsAnyLiquid(box)) {
                        continue;
                    }
                    // Inflating the box by 0.1 also scans the blocks touching the hitbox for fire,
                    // cactus, magma, campfires, berry bushes and powder snow.
                    boolean danger = BlockPos.betweenClosedStream(box.inflate(0.1, 0.1, 0.1)).anyMatch(pos -> {
                        BlockState state = level.getBlockState(pos);
                        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS)
                                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE)
                                || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.SWEET_BERRY_BUSH)
                                || state.is(Blocks.POWDER_SNOW);
                    });
                    if (!danger) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tickEffects(ServerTickEvent.Post event) {
        // Each entry's age is game time minus its start. An entry ends at age 20, or earlier if
        // the player disconnects or is in a different level, and its display is discarded.
        EFFECTS.removeIf(effect -> {
            ServerLevel level = (ServerLevel) effect.doll.level();
            long age = level.getGameTime() - effect.start;
            if (effect.player.hasDisconnected() || effect.player.level() != level || age >= 20) {
                effect.doll.discard();
                return true;
            }
            // At exactly age 6 the doll vanishes with an item burst and a wood-break sound. Smoke
            // and ash then follow until the end, and flames follow only for ages 6 to 11.
            if (age == 6) {
                effect.doll.discard();
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, effect.visual),
                        effect.origin.x, effect.origin.y, effect.origin.z, 35, 0.2, 0.3, 0.2, 0.15);
                level.playSound(null, BlockPos.containing(effect.origin), SoundEvents.WOOD_BREAK, SoundSource.PLAYERS,
                        1.0f, 0.8f);
            }
            if (age >= 6) {
                level.sendParticles(ParticleTypes.SMOKE, effect.origin.x, effect.origin.y, effect.origin.z,
                        5, 0.2, 0.25, 0.2, 0.02);
                level.sendParticles(ParticleTypes.ASH, effect.origin.x, effect.origin.y, effect.origin.z,
                        7, 0.3, 0.3, 0.3, 0.02);
                if (age < 12) {
                    level.sendParticles(ParticleTypes.FLAME, effect.origin.x, effect.origin.y, effect.origin.z,
                            4, 0.2, 0.2, 0.2, 0.01);
                }
            }
            // Draws 25 thread points from the death spot to the player's current chest height, so
            // the line follows the player as they move.
            Vec3 end = effect.player.position().add(0.0, 0.8, 0.0);
            for (int i = 0; i <= 24; i++) {
                Vec3 point = effect.origin.lerp(end, i / 24.0);
                level.sendParticles(THREAD, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Because the list is static it would outlive the server, so every remaining display is
        // discarded and the list is emptied.
        EFFECTS.forEach(effect -> effect.doll.discard());
        EFFECTS.clear();
    }

    /**
     * One running animation: who was saved, the display entity, the doll copy for particles, the
     * lifted death spot and the game time it began.
     */
    private record Substitution(ServerPlayer player, Display.ItemDisplay doll, ItemStack visual, Vec3 origin, long start) {}
}
