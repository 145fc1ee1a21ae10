/*
 * Stores a capped amount of souls in the item stack's custom data, gathered by using the item on
 * the server. A plain use absorbs the nearest live SoulEntity that the player's gaze reaches
 * within 32 blocks, with the gaze stopped by solid blocks. A sneaking use absorbs live souls
 * within 15 blocks around the player, nearest first, until the bottle is full. Each absorption
 * adds the soul's value, removes the entity and draws a particle trail to the player. While the
 * bottle is held in the offhand, it drains into a SoulStorageWeapon in the main hand every fifth
 * tick, and getSoulAmount and setSoulAmount clamp every read and write to 0..CAPACITY.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.SoulEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class YuanhunBottleItem extends Item {

    /**
     * Upper limit on stored souls; both accessors clamp to it, and the tooltip shows it as the
     * maximum.
     */
    public static final double CAPACITY = 100.0;
    /**
     * Length in blocks of the gaze ray used by findLookedAtSoul.
     */
    private static final double TARGET_RANGE = 32.0;
    /**
     * Blocks added on every side of the player's bounding box when sneaking, so the search area is
     * a box and not a sphere.
     */
    private static final double AREA_RANGE = 15.0;
    /**
     * Key in the stack's custom-data tag that holds the stored amount as a double.
     */
    private static final String SOUL_AMOUNT = "immortal_cultivation_mod.yuanhun_bottle_souls";
    /**
     * Dust particle of scale 0.9, drawn along absorption trails and during transfers to the
     * weapon.
     */
    private static final DustParticleOptions BOTTLE_DUST = new DustParticleOptions(new Vector3f(0.15f, 0.75f, 0.68f), 0.9f);

    public YuanhunBottleItem(Properties properties) {
        // Stack size is forced to one, whatever the caller's properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client this returns a client-side success at once and changes nothing; all
        // absorbing runs on the server, where the player is a ServerPlayer.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        int absorbed = player.isShiftKeyDown()
                ? absorbArea(serverPlayer, stack)
                : absorbLookedAt(serverPlayer, stack);
        // When nothing was absorbed, the full check comes first, so a full bottle is never
        // reported as having no target.
        if (absorbed <= 0) {
            if (getSoulAmount(stack) >= CAPACITY) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.yuanhun_bottle.full"), true);
            } else {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.yuanhun_bottle.no_target"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /**
     * Returns 1 or 0 so that both modes hand use() a count.
     */
    private static int absorbLookedAt(ServerPlayer player, ItemStack stack) {
        SoulEntity target = findLookedAtSoul(player);
        return target != null && absorbSoul(player, stack, target) ? 1 : 0;
    }

    private static int absorbArea(ServerPlayer player, ItemStack stack) {
        List<SoulEntity> souls = player.serverLevel().getEntitiesOfClass(
                SoulEntity.class,
                player.getBoundingBox().inflate(AREA_RANGE),
                SoulEntity::isAlive);
        // Nearest first by squared distance, so the closer souls are the ones taken when capacity
        // runs out partway.
        souls.sort(Comparator.comparingDouble(player::distanceToSqr));

        int absorbed = 0;
        for (SoulEntity soul : souls) {
            // Stops once full, which skips the absorbSoul refusals for the remaining souls.
            if (getSoulAmount(stack) >= CAPACITY) break;
            if (absorbSoul(player, stack, soul)) {
                absorbed++;
            }
        }
        return absorbed;
    }

    /**
     * Casts the gaze against blocks first and then tests each candidate soul's padded box against
     * the shortened ray, keeping the closest entry point; returns null when nothing is hit.
     */
    private static SoulEntity findLookedAtSoul(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 maximumEnd = start.add(player.getLookAngle().scale(TARGET_RANGE));
        // Only block colliders stop the ray and fluids are ignored, so a soul behind a wall cannot
        // be targeted.
        HitResult blockHit = level.clip(new ClipContext(start, maximumEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? maximumEnd : blockHit.getLocation();

        SoulEntity best = null;
        // Starting from the squared ray length lets any hit on the segment win at first, and later
        // hits must be strictly closer.
        double bestDistance = start.distanceToSqr(end);
        for (SoulEntity soul : level.getEntitiesOfClass(
                SoulEntity.class,
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(TARGET_RANGE)).inflate(1.0),
                SoulEntity::isAlive)) {
            // Each soul's box is padded by 0.55 to make it easier to hit; clip gives the entry
            // point on the segment, or empty on a miss.
            Optional<Vec3> hit = soul.getBoundingBox().inflate(0.55).clip(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.distanceToSqr(hit.get());
            if (distance < bestDistance) {
                best = soul;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Adds min(room left, soul value): at 95 stored and a soul worth 12, it adds 5 and reaches
     * 100, and the soul is still discarded, so the other 7 are lost.
     */
    private static boolean absorbSoul(ServerPlayer player, ItemStack stack, SoulEntity soul) {
        double current = getSoulAmount(stack);
        double capacity = CAPACITY - current;
        // Room under 1e-6 counts as full, and a dead soul is refused, so a soul already taken is
        // never counted twice.
        if (capacity <= 1.0E-6 || !soul.isAlive()) return false;
        setSoulAmount(stack, current + Math.min(capacity, soul.soulValue()));
        renderSoulTrail(player.serverLevel(), soul.position().add(0.0, 0.9, 0.0), player);
        // The entity is discarded only after its value and position have been read.
        soul.discard();
        return true;
    }

    /**
     * Places particles every 0.4 blocks from the soul to a point 0.35 in front of and 0.35 below
     * the eyes; a 2.0-block path gives points at 0, 0.4 … 2.0, six in all, each sending one soul
     * particle and one dust particle.
     */
    private static void renderSoulTrail(ServerLevel level, Vec3 start, ServerPlayer player) {
        Vec3 end = player.getEyePosition().add(player.getLookAngle().scale(0.35)).add(0.0, -0.35, 0.0);
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // A zero-length path would divide by zero when normalizing.
        if (length < 0.0001) return;
        Vec3 direction = delta.scale(1.0 / length);
        for (double distance = 0.0; distance <= length; distance += 0.4) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.01);
            level.sendParticles(BOTTLE_DUST, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)) return;
        // Runs only when this exact stack object is in the offhand, compared by reference, and
        // only on every fifth tick of the player.
        if (player.getOffhandItem() != stack || player.tickCount % 5 != 0) return;

        ItemStack weapon = player.getMainHandItem();
        if (!(weapon.getItem() instanceof SoulStorageWeapon storage)) return;

        double bottleSouls = getSoulAmount(stack);
        double weaponSouls = storage.storedSouls(weapon);
        // Free space in the weapon is floored at 0; with 30 in the bottle and the weapon at 80 of
        // 100, 20 moves, leaving 10 in the bottle and 100 in the weapon.
        double transfer = Math.min(bottleSouls, Math.max(0.0, storage.soulCapacity(weapon) - weaponSouls));
        if (transfer <= 1.0E-6) return;

        // Both writes use values read before either change, so the total moved is the same on each
        // side.
        setSoulAmount(stack, bottleSouls - transfer);
        storage.setStoredSouls(weapon, weaponSouls + transfer);

        Vec3 point = player.getEyePosition().add(player.getLookAngle().scale(0.35)).add(0.0, -0.45, 0.0);
        serverLevel.sendParticles(BOTTLE_DUST, point.x, point.y, point.z, 8, 0.25, 0.2, 0.25, 0.03);
        serverLevel.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z, 3, 0.2, 0.15, 0.2, 0.02);
    }

    /**
     * Reads from a copy of the custom data; a missing key reads as 0.0, and out-of-range stored
     * values are clamped.
     */
    public static double getSoulAmount(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.min(CAPACITY, Math.max(0.0, tag.getDouble(SOUL_AMOUNT)));
    }

    /**
     * Removes the key when the amount is near zero, so an empty bottle carries no entry, and
     * writes a new CustomData back because the copied tag is detached from the stack.
     */
    public static void setSoulAmount(ItemStack stack, double amount) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        amount = Math.min(CAPACITY, Math.max(0.0, amount));
        if (amount <= 1.0E-6) {
            tag.remove(SOUL_AMOUNT);
        } else {
            tag.putDouble(SOUL_AMOUNT, amount);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Current and maximum amounts are both formatted by ShihunfanItem's formatter.
        tooltip.add(Component.translatable(
                "tooltip.immortal_cultivation_mod.yuanhun_bottle.souls",
                ShihunfanItem.formatSoulAmount(getSoulAmount(stack)),
                ShihunfanItem.formatSoulAmount(CAPACITY)));
    }
}
