/*
 * Reduces each positive hit to 92% while the item sits in a waist or neck Curios slot. When a
 * single hit exceeds 20% of max health and the item is off cooldown, it also raises a short,
 * Qi-funded shield that soaks up the reduced damage. protectFromIncomingDamage runs on the damage
 * path: it drops an expired shield, may call activate, drains the shield scaled by
 * shieldPressureMultiplier, then wears down the equipped stack. tick runs per player to keep the
 * knockback modifier and lattice particles alive and to tear the shield down on death, unequip or
 * expiry. Both paths share the static SHIELDS map, and clear is the one teardown for the map
 * entry, the modifier and the PlayerShieldManager entry.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class BlackTortoiseHeartguardMirrorItem extends Item implements ICurioItem {
    /**
     * An 8% cut applied to every positive hit while equipped, whether or not a shield is up.
     */
    private static final float PASSIVE_DAMAGE_MULTIPLIER = 0.92F;
    /**
     * A single raw hit must exceed this share of max health to raise a shield; with 20 max health
     * that is more than 4 damage.
     */
    private static final float TRIGGER_HEALTH_FRACTION = 0.20F;
    /**
     * Shield capacity at full Qi payment, as a share of max health: 20 max health gives 6 points.
     */
    private static final float FULL_CAPACITY_FRACTION = 0.30F;
    /**
     * Shield strength when no Qi is paid; strength scales linearly from this up to 1.0 at full
     * payment.
     */
    private static final float EMPTY_QI_STRENGTH = 0.35F;
    /**
     * Shield lifetime in game ticks, about four seconds at the standard 20 ticks per second, while
     * the cooldown below runs about 45 seconds.
     */
    private static final int ACTIVE_TICKS = 80;
    private static final int COOLDOWN_TICKS = 900;
    private static final double KNOCKBACK_RESISTANCE = 0.80D;
    private static final String SHIELD_SOURCE = "black_tortoise_heartguard_mirror";
    private static final ResourceLocation KNOCKBACK_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "black_tortoise_heartguard_mirror_knockback");
    private static final DustParticleOptions JADE = new DustParticleOptions(new Vector3f(0.16F, 0.72F, 0.42F), 0.92F);
    private static final DustParticleOptions DEEP_JADE = new DustParticleOptions(new Vector3f(0.035F, 0.30F, 0.16F), 1.10F);
    private static final DustParticleOptions GREEN_GOLD = new DustParticleOptions(new Vector3f(0.76F, 0.78F, 0.25F), 0.82F);
    /**
     * Live shield per player UUID, written by activate and read by both the damage path and tick;
     * clear is what removes entries.
     */
    private static final Map<UUID, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    public BlackTortoiseHeartguardMirrorItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "waist_accessory".equals(slotContext.identifier())
                || "neck_accessory".equals(slotContext.identifier());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.black_tortoise_heartguard_mirror.defense")
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    /**
     * Returns the damage left after protection. Example with 20 max health and a 10-damage hit:
     * reduced to 9.2, which exceeds 4 and triggers a shield. If half the Qi cost is paid, capacity
     * is 4.05. At multiplier 1 the shield absorbs 4.05, hits 0 and shatters, and 9.2 − 4.05 = 5.15
     * gets through.
     */
    public static float protectFromIncomingDamage(ServerPlayer player, DamageSource source, float incomingDamage) {
        if (incomingDamage <= 0.0F) {
            return incomingDamage;
        }
        if (!isEquipped(player)) {
            // Without the item worn, any leftover shield is dropped silently with no shatter
            // effect.
            clear(player, false);
            return incomingDamage;
        }

        long now = player.serverLevel().getGameTime();
        ShieldState state = SHIELDS.get(player.getUUID());
        // An expired shield is removed before the trigger check, so it absorbs nothing from this
        // hit.
        if (state != null && now >= state.expiresAt) {
            clear(player, true);
            state = null;
        }

        float reducedDamage = incomingDamage * PASSIVE_DAMAGE_MULTIPLIER;
        // The trigger compares the raw incoming damage, not the 92% figure, and relies on the item
        // cooldown that activate starts.
        if (state == null && incomingDamage > player.getMaxHealth() * TRIGGER_HEALTH_FRACTION
                && !player.getCooldowns().isOnCooldown(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get())) {
            state = activate(player, now);
        }

        float damageAfterProtection = reducedDamage;
        if (state != null) {
            float pressureMultiplier = shieldPressureMultiplier(player, source);
            // Shield points are worth 1/multiplier damage each: 6 remaining at multiplier 0.5168
            // can absorb up to about 11.6 damage.
            float absorbed = Math.min(reducedDamage, state.remaining / pressureMultiplier);
            if (absorbed > 0.0F) {
                state.remaining = Math.max(0.0F, state.remaining - absorbed * pressureMultiplier);
                emitBlockedHit(player, source, state);
                // A small epsilon treats float residue as an empty shield, so it shatters instead
                // of lingering at a near-zero value.
                if (state.remaining <= 0.001F) {
                    clear(player, true);
                } else {
                    PlayerShieldManager.set(player, SHIELD_SOURCE, state.remaining, state.maximum);
                }
                damageAfterProtection = Math.max(0.0F, reducedDamage - absorbed);
            }
        }

        // Durability loss uses the raw damage even when the shield took all of it, and it runs
        // after any shield handling.
        damageEquippedMirror(player, incomingDamage);
        return damageAfterProtection;
    }

    /**
     * Called per player; with no shield it still strips the knockback modifier so none can outlive
     * the shield.
     */
    public static void tick(ServerPlayer player) {
        ShieldState state = SHIELDS.get(player.getUUID());
        if (state == null) {
            removeKnockbackModifier(player);
            return;
        }

        long now = player.serverLevel().getGameTime();
        if (!player.isAlive() || !isEquipped(player) || now >= state.expiresAt) {
            // Only natural expiry on a living player shatters; death or unequipping clears
            // silently.
            clear(player, now >= state.expiresAt && player.isAlive());
            return;
        }

        applyKnockbackModifier(player);
        // The lattice is redrawn on every fourth game tick to limit particle traffic.
        if (now % 4L == 0L) {
            emitShellLattice(player, state);
        }
    }

    public static void clear(ServerPlayer player) {
        clear(player, false);
    }

    /**
     * Checks the expiry time as well as the map, because an expired entry stays until tick or the
     * next hit removes it.
     */
    public static boolean isActive(ServerPlayer player) {
        ShieldState state = SHIELDS.get(player.getUUID());
        return state != null && player.serverLevel().getGameTime() < state.expiresAt;
    }

    private static ShieldState activate(ServerPlayer player, long now) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(data.cultivationLevel());
        int maxQi = Math.max(0, level.maxQi() + data.maxQiBonus());
        // Full cost is 8% of max Qi, never below 25: 1000 max Qi costs 80, while 200 max Qi costs
        // 25.
        int fullQiCost = Math.max(25, Mth.ceil(maxQi * 0.08F));
        int availableQi = Math.max(0, data.qi());
        // Creative-mode players count as paying in full, and the check below keeps their Qi
        // untouched.
        int spentQi = player.getAbilities().instabuild ? fullQiCost : Math.min(fullQiCost, availableQi);
        float paidFraction = fullQiCost <= 0 ? 1.0F : spentQi / (float) fullQiCost;
        // Example: 40 of 80 Qi paid gives fraction 0.5 and strength 0.35 + 0.5 × 0.65 = 0.675.
        float strength = Mth.lerp(paidFraction, EMPTY_QI_STRENGTH, 1.0F);
        // Capacity never drops below 1 point, however low the health or strength.
        float capacity = Math.max(1.0F, player.getMaxHealth() * FULL_CAPACITY_FRACTION * strength);

        if (!player.getAbilities().instabuild && spentQi > 0) {
            ModAttachments.setData(player, data.withQi(availableQi - spentQi));
        }

        ShieldState state = new ShieldState(capacity, capacity, now + ACTIVE_TICKS);
        SHIELDS.put(player.getUUID(), state);
        // The cooldown starts at activation, so it runs alongside the 80-tick shield rather than
        // after it.
        player.getCooldowns().addCooldown(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get(), COOLDOWN_TICKS);
        applyKnockbackModifier(player);
        PlayerShieldManager.set(player, SHIELD_SOURCE, capacity, capacity);
        emitActivation(player);
        // The "weak" message is used whenever the cost was not fully paid; both messages show
        // floored capacity and strength as a percentage.
        player.displayClientMessage(Component.translatable(paidFraction >= 0.999F
                        ? "message.immortal_cultivation_mod.black_tortoise_heartguard_mirror.activated"
                        : "message.immortal_cultivation_mod.black_tortoise_heartguard_mirror.weak",
                Mth.floor(capacity), Mth.floor(strength * 100.0F)), true);
        ServerEvents.syncPlayerData(player);
        return state;
    }

    // Projectiles and hits from in front of the player drain less shield per point absorbed.
    private static float shieldPressureMultiplier(ServerPlayer player, DamageSource source) {
        // The two discounts stack to 0.68 × 0.76 = 0.5168 for a frontal projectile, which stays
        // above the 0.50 floor.
        float multiplier = 1.0F;
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            multiplier *= 0.68F;
        }

        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition != null) {
            Vec3 horizontalLook = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
            Vec3 toSource = sourcePosition.subtract(player.position()).multiply(1.0D, 0.0D, 1.0D);
            // Only horizontal directions are compared; a dot product above 0.15 means the source
            // lies within about 81 degrees of where the player faces. A zero-length vector, from
            // looking straight up or down or a source directly overhead, gets no discount.
            if (horizontalLook.lengthSqr() > 1.0E-5D && toSource.lengthSqr() > 1.0E-5D
                    && horizontalLook.normalize().dot(toSource.normalize()) > 0.15D) {
                multiplier *= 0.76F;
            }
        }
        return Math.max(0.50F, multiplier);
    }

    private static boolean isEquipped(ServerPlayer player) {
        // Only the first mirror Curios reports is checked, and it counts only if that copy is in a
        // waist or neck slot.
        return CuriosApi.getCuriosInventory(player)
                .flatMap(handler -> handler.findFirstCurio(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get()))
                .filter(result -> "waist_accessory".equals(result.slotContext().identifier())
                        || "neck_accessory".equals(result.slotContext().identifier()))
                .isPresent();
    }

    private static void damageEquippedMirror(ServerPlayer player, float incomingDamage) {
        // Truncates a quarter of the raw damage with a minimum of 1: a 10-damage hit costs 2
        // durability, and a 2-damage hit costs 1.
        int durabilityDamage = (int) Math.max(1.0F, incomingDamage / 4.0F);
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.findFirstCurio(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get())
                .ifPresent(result -> {
                    // Damages a copy and writes it back into the same slot identifier and index,
                    // so the slot holds the updated stack.
                    ItemStack damaged = result.stack().copy();
                    damaged.hurtAndBreak(durabilityDamage, player, EquipmentSlot.CHEST);
                    handler.setEquippedCurio(result.slotContext().identifier(), result.slotContext().index(), damaged);
                    // A stack emptied by breaking ends the shield with the shatter effect.
                    if (damaged.isEmpty()) {
                        clear(player, true);
                    }
                }));
    }

    private static void applyKnockbackModifier(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // The presence check lets tick call this every tick without adding the same modifier id
        // twice; the modifier adds a flat 0.80.
        if (attribute != null && attribute.getModifier(KNOCKBACK_MODIFIER) == null) {
            attribute.addTransientModifier(new AttributeModifier(KNOCKBACK_MODIFIER, KNOCKBACK_RESISTANCE,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeKnockbackModifier(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (attribute != null && attribute.getModifier(KNOCKBACK_MODIFIER) != null) {
            attribute.removeModifier(KNOCKBACK_MODIFIER);
        }
    }

    /**
     * The knockback modifier is stripped unconditionally, but the shield-manager entry and the
     * shatter effect only follow if a shield was actually stored.
     */
    private static void clear(ServerPlayer player, boolean shatter) {
        ShieldState removed = SHIELDS.remove(player.getUUID());
        removeKnockbackModifier(player);
        if (removed != null) {
            PlayerShieldManager.clear(player, SHIELD_SOURCE);
        }
        if (removed != null && shatter && player.isAlive()) {
            emitShatter(player);
        }
    }

    private static void emitActivation(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(JADE, center.x, center.y, center.z, 34, 0.58D, 0.82D, 0.58D, 0.04D);
        emitSpectralTortoise(player);
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.72F, 0.72F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.95F, 0.72F);
    }

    private static void emitShellLattice(ServerPlayer player, ShieldState state) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.50D, 0.0D);
        // Integrity is the remaining share of capacity, clamped to 0–1.
        float integrity = Mth.clamp(state.remaining / state.maximum, 0.0F, 1.0F);
        // The outer ring shows one point per 5.6% of shield left, with at least one: half a shield
        // lights 9 of 18 points.
        int intactSegments = Math.max(1, Mth.ceil(18.0F * integrity));
        long phase = level.getGameTime() / 4L;
        for (int segment = 0; segment < intactSegments; segment++) {
            // The phase advances once per 4 ticks, so the ring slowly rotates between redraws.
            double theta = Math.PI * 2.0D * segment / 18.0D + phase * 0.035D;
            // Segment index modulo 3 spreads the ring points over three heights: below, at and
            // above the centre.
            double y = ((segment % 3) - 1) * player.getBbHeight() * 0.32D;
            double radius = 0.82D + 0.13D * Math.cos(segment * Math.PI / 3.0D);
            Vec3 point = center.add(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
            sendPoint(level, segment % 4 == 0 ? GREEN_GOLD : JADE, point);
        }
        // An inner cage of 6 columns × 3 rows is always drawn in full, regardless of integrity.
        for (int column = 0; column < 6; column++) {
            double theta = Math.PI * 2.0D * column / 6.0D + phase * 0.025D;
            for (int row = 0; row < 3; row++) {
                double y = (row - 1) * player.getBbHeight() * 0.28D;
                double radius = 0.70D + 0.14D * Math.cos(row * Math.PI / 2.0D);
                sendPoint(level, DEEP_JADE, center.add(Math.cos(theta) * radius, y, Math.sin(theta) * radius));
            }
        }
    }

    private static void emitSpectralTortoise(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 forward = horizontalForward(player);
        // A horizontal vector perpendicular to forward, used as the sideways axis of the figure.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        // The figure is centred 1.15 blocks behind the player, at 82% of body height.
        Vec3 origin = player.position().subtract(forward.scale(1.15D)).add(0.0D, player.getBbHeight() * 0.82D, 0.0D);
        // 30 points trace an upright ellipse in the sideways/vertical plane, 1.05 wide by 0.66
        // tall, with every fifth point gold.
        for (int i = 0; i < 30; i++) {
            double angle = Math.PI * 2.0D * i / 30.0D;
            Vec3 point = origin.add(right.scale(Math.cos(angle) * 1.05D)).add(0.0D, Math.sin(angle) * 0.66D, 0.0D);
            sendPoint(level, i % 5 == 0 ? GREEN_GOLD : JADE, point);
        }
        drawLine(level, JADE, origin.add(right.scale(-0.62D)).add(0.0D, -0.48D, 0.0D), origin.add(right.scale(-1.0D)).add(0.0D, -0.82D, 0.0D), 5);
        drawLine(level, JADE, origin.add(right.scale(0.62D)).add(0.0D, -0.48D, 0.0D), origin.add(right.scale(1.0D)).add(0.0D, -0.82D, 0.0D), 5);
        drawLine(level, GREEN_GOLD, origin.add(0.0D, 0.58D, 0.0D), origin.add(0.0D, 1.02D, 0.0D), 5);
        drawLine(level, DEEP_JADE, origin.add(right.scale(-0.72D)), origin.add(right.scale(0.72D)), 7);
    }

    private static void emitBlockedHit(ServerPlayer player, DamageSource source, ShieldState state) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        Vec3 direction = source.getSourcePosition() == null
                ? horizontalForward(player)
                : source.getSourcePosition().subtract(center).normalize();
        // Normalising a zero-length vector gives zero, for example a source exactly at the centre,
        // so that case falls back to facing direction.
        if (direction.lengthSqr() < 1.0E-5D) {
            direction = horizontalForward(player);
        }
        Vec3 impact = center.add(direction.scale(0.82D));
        level.sendParticles(GREEN_GOLD, impact.x, impact.y, impact.z, 8, 0.16D, 0.16D, 0.16D, 0.025D);
        float integrity = Mth.clamp(state.remaining / state.maximum, 0.0F, 1.0F);
        // More cracks as the shield weakens: 2 at full integrity, up to 7 when empty.
        int cracks = 2 + Mth.floor((1.0F - integrity) * 5.0F);
        for (int i = 0; i < cracks; i++) {
            double angle = Math.PI * 2.0D * i / cracks + level.random.nextDouble() * 0.35D;
            Vec3 end = impact.add(Math.cos(angle) * 0.28D, Math.sin(angle) * 0.36D, Math.sin(angle * 1.7D) * 0.18D);
            drawLine(level, i % 2 == 0 ? GREEN_GOLD : JADE, impact, end, 4);
        }
        // Pitch falls as integrity drops, from 1.23 at full to 0.78 when empty.
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.45F, 0.78F + integrity * 0.45F);
    }

    private static void emitShatter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        level.sendParticles(JADE, center.x, center.y, center.z, 46, 0.72D, 0.92D, 0.72D, 0.18D);
        level.sendParticles(GREEN_GOLD, center.x, center.y, center.z, 30, 0.64D, 0.78D, 0.64D, 0.22D);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 12, 0.52D, 0.62D, 0.52D, 0.08D);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0F, 0.68F);
    }

    private static Vec3 horizontalForward(ServerPlayer player) {
        Vec3 forward = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        // Looking straight up or down leaves no horizontal component, so +Z is used instead.
        return forward.lengthSqr() < 1.0E-5D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.normalize();
    }

    private static void drawLine(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int points) {
        // Emits points + 1 particles including both ends: a count of 5 gives 6 particles; callers
        // pass positive counts.
        for (int i = 0; i <= points; i++) {
            sendPoint(level, particle, start.lerp(end, i / (double) points));
        }
    }

    private static void sendPoint(ServerLevel level, ParticleOptions particle, Vec3 point) {
        level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Per-player shield record: remaining is drained in place by the damage path, while maximum
     * and expiry are fixed at activation.
     */
    private static final class ShieldState {
        private float remaining;
        private final float maximum;
        private final long expiresAt;

        private ShieldState(float remaining, float maximum, long expiresAt) {
            this.remaining = remaining;
            this.maximum = maximum;
            this.expiresAt = expiresAt;
        }
    }
}
