/*
 * Decides whether a mob effect counts as control and, while a player has thoughts, blocks such
 * effects as they are applied and strips ones already active, charging thoughts for the pressure.
 * Effect application reaches resistEffect through the lowest-priority Applicable listener, and
 * each pre-tick first releases active controls, then drains or expires the player's Pressure
 * record. Every control's duration extends one shared per-player window; while it is open and the
 * player is protected, drain takes one thought at most every REFRESH_INTERVAL ticks.
 * applyExhaustion marks its own daze so that neither path counts it as new pressure.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 思绪抵御控制效果：有思绪时压制有害控制效果，
 * 控制压力持续期间每 20 tick 最多消耗一点思绪。
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ThoughtControlGuard {
    /**
     * Thoughts taken by each drain.
     */
    public static final int BASE_DAMAGE = 1;
    /**
     * Minimum gap in game ticks between two drains, and how long an ended window is kept after its
     * last drain.
     */
    public static final int REFRESH_INTERVAL = 20;
    /**
     * Effects in this tag count as control even when not harmful; checked only after the exempt
     * tag.
     */
    public static final TagKey<MobEffect> CONTROL_EFFECTS = TagKey.create(Registries.MOB_EFFECT,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "thought_control_effects"));
    /**
     * The exempt tag wins over every other test in isControl.
     */
    public static final TagKey<MobEffect> EXEMPT_EFFECTS = TagKey.create(Registries.MOB_EFFECT,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "thought_control_exempt"));
    /**
     * A word matches only as a whole underscore-separated token: "mind_control" and "rooted_vines"
     * match, while "unbind" does not, because bind must follow the start or an underscore.
     */
    private static final Pattern CONTROL_NAME = Pattern.compile(
            "(^|_)(stun(?:ned|ning)?|daze(?:d)?|paraly[sz](?:ed|is|e|ing)"
            + "|frozen|freeze|freezing|immobili[sz](?:ed|ation|e)|immobile|root(?:ed)?"
            + "|petrif(?:ied|ication|y)|incapacitated|silenc(?:e|ed)|disarm(?:ed)?"
            + "|sleep|asleep|unconscious|knockout|stagger(?:ed)?|fear|terrified|charm(?:ed)?|confusion"
            + "|inverted_control|mind_control"
            + "|time_stop|time_stopped|time_lock|action_lock|input_lock|keybind_lock|control_lock"
            + "|movement_lock|spell_lock|attack_lock|stasis|no_controls|no_input|no_movement|no_attack|no_cast"
            + "|jump_disabled|bind|binding)(_|$)");

    /**
     * Per-player window: until is the tick pressure ends (Long.MAX_VALUE for infinite effects),
     * lastDrain the tick of the last drain or first unprotected hit, charged whether lastDrain has
     * been set.
     */
    private static final class Pressure {
        long until;
        long lastDrain;
        boolean charged;
    }

    /**
     * Weak keys let entries go once a player object is no longer referenced; tick also removes
     * them on death, time reversal or expiry.
     */
    private static final Map<Player, Pressure> PRESSURE = new WeakHashMap<>();
    /**
     * Holds a player only while applyExhaustion is inside addEffect, so resistEffect can let that
     * daze through.
     */
    private static final Set<Player> APPLYING_EXHAUSTION = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Persistent-data key holding the tick at which the exhaustion daze ends.
     */
    private static final String EXHAUSTION_DAZE = "immortal_cultivation_mod:thought_exhaustion_daze";
    /** 客户端模块可替换此查询；默认返回 false。 */
    public static Predicate<Player> clientHasThoughts = player -> false;

    private ThoughtControlGuard() {
    }

    /** 客户端通过 clientHasThoughts 查询，服务端读取玩家附加数据中的思绪。 */
    public static boolean hasProtection(LivingEntity entity) {
        // Dead players and non-players are never protected.
        if (!(entity instanceof Player player) || !player.isAlive()) {
            return false;
        }
        return player.level().isClientSide
                ? clientHasThoughts.test(player)
                : ModAttachments.getData(player).thoughts() > 0;
    }

    public static boolean matchesControlName(String path) {
        // Hyphens become underscores so hyphenated names split into the same tokens.
        return CONTROL_NAME.matcher(path.toLowerCase(Locale.ROOT).replace('-', '_')).find();
    }

    /** 依次检查豁免标签、控制标签、注册名、类名，最后检查是否大幅降低移动速度。 */
    public static boolean isControl(MobEffectInstance instance) {
        if (instance == null) {
            return false;
        }
        Holder<MobEffect> holder = instance.getEffect();
        if (holder.is(EXEMPT_EFFECTS)) {
            return false;
        }
        if (holder.is(CONTROL_EFFECTS)) {
            return true;
        }
        MobEffect effect = holder.value();
        // Untagged effects must be harmful before the name and movement tests apply.
        if (effect.getCategory() != MobEffectCategory.HARMFUL) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        if (id != null && matchesControlName(id.getPath())) {
            return true;
        }
        // CamelCase is split into tokens: StunEffect becomes Stun_Effect, then stun_effect, which
        // matches stun.
        String className = effect.getClass().getSimpleName()
                .replaceAll("([a-z])([A-Z])", "$1_$2");
        if (matchesControlName(className)) {
            return true;
        }
        // One-element array so the lambda can record a hit, since captured locals must be
        // effectively final.
        boolean[] immobilizes = {false};
        effect.createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            // An added value of -0.1 or less counts; other operations need -1.0 or less, so a
            // multiplier of -0.5 is not enough while -1.0 is.
            if (attribute.equals(Attributes.MOVEMENT_SPEED) && modifier.amount()
                    <= (modifier.operation() == AttributeModifier.Operation.ADD_VALUE ? -0.1D : -1.0D)) {
                immobilizes[0] = true;
            }
        });
        return immobilizes[0];
    }

    public static boolean shouldSuppress(LivingEntity entity, MobEffectInstance instance) {
        return hasProtection(entity) && isControl(instance);
    }

    public static boolean resist(LivingEntity target, String sourceId, Entity attacker, int baseDamage) {
        // Delegates with a duration of one tick.
        return resistForDuration(target, sourceId, attacker, 1);
    }

    public static boolean resistForDuration(LivingEntity target, String sourceId, Entity attacker, int durationTicks) {
        if (!(target instanceof Player player) || !player.isAlive()) {
            return false;
        }
        boolean protectedNow = hasProtection(player);
        // The client only reports protection, and a zero duration records no window and drains
        // nothing.
        if (player.level().isClientSide || durationTicks == 0) {
            return protectedNow;
        }
        long now = player.level().getGameTime();
        // The window is extended first so tick keeps draining until the longest control ends.
        Pressure pressure = remember(player, durationTicks, now);
        if (protectedNow) {
            // A protected player pays now if the interval allows; an unprotected one only stamps
            // lastDrain once, so thoughts regained mid-window are first drained REFRESH_INTERVAL
            // ticks later.
            drain(player, pressure, now);
        } else if (!pressure.charged) {
            pressure.charged = true;
            pressure.lastDrain = now;
        }
        // Rechecked after draining: taking the last thought returns false, so that control goes
        // through.
        return hasProtection(player);
    }

    /** 仅对控制效果消耗思绪；思绪耗尽时施加的眩晕本身不受抵御。 */
    public static boolean resistEffect(LivingEntity target, MobEffectInstance instance, Entity source) {
        if (!isControl(instance)) {
            return false;
        }
        // The exhaustion daze passes while applyExhaustion is applying it, without touching
        // pressure.
        if (target instanceof Player player && !player.level().isClientSide
                && instance.getEffect().value() == ModEffects.DAZE.get() && APPLYING_EXHAUSTION.contains(player)) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
        // The effect's remaining duration sizes the window; an infinite effect's negative duration
        // keeps it open.
        return resistForDuration(target, "effect/" + id, source, instance.getDuration());
    }

    /** 思绪耗尽时施加 40 tick 眩晕，并记录到期时间以便与普通眩晕区分。 */
    public static void applyExhaustion(Player player) {
        // The end tick, 40 ticks ahead, is stored before the effect is added;
        // releaseRecoveredControls compares against it.
        player.getPersistentData().putLong(EXHAUSTION_DAZE, player.level().getGameTime() + 40L);
        APPLYING_EXHAUSTION.add(player);
        // finally clears the marker even if addEffect throws, so later dazes are resisted
        // normally.
        try {
            player.addEffect(new MobEffectInstance(ModEffects.DAZE, 40, 0, false, true, true));
        } finally {
            APPLYING_EXHAUSTION.remove(player);
        }
    }

    private static Pressure remember(Player player, int durationTicks, long now) {
        Pressure pressure = PRESSURE.computeIfAbsent(player, ignored -> new Pressure());
        // Only a charged window has a lastDrain worth comparing.
        if (pressure.charged && now < pressure.lastDrain) {
            // 游戏时间回退时重置旧窗口。
            pressure.until = now;
            pressure.lastDrain = now;
        }
        // Negative means infinite; otherwise now 1000 with 60 ticks gives 1060, kept only if later
        // than the current end.
        long until = durationTicks < 0 ? Long.MAX_VALUE : now + durationTicks;
        pressure.until = Math.max(pressure.until, until);
        return pressure;
    }

    private static void drain(Player player, Pressure pressure, long now) {
        // With a drain at 100, calls at 110 return here and the next drain happens at 120.
        if (pressure.charged && now - pressure.lastDrain < REFRESH_INTERVAL) {
            return;
        }
        pressure.charged = true;
        pressure.lastDrain = now;
        ServerEvents.adjustThoughts(player, -BASE_DAMAGE);
        if (player instanceof ServerPlayer server) {
            DaoGuidanceObservations.record(server, "control_pressure");
            DaoGuidanceObservations.record(server, "thought_spent");
        }
    }

    public static void tick(Player player) {
        if (player.level().isClientSide) {
            return;
        }
        // A dead player's window is dropped.
        if (!player.isAlive()) {
            PRESSURE.remove(player);
            return;
        }
        // Runs before reading PRESSURE so a window opened by releasing active controls is already
        // present below.
        releaseRecoveredControls(player);
        Pressure pressure = PRESSURE.get(player);
        if (pressure == null) {
            return;
        }
        long now = player.level().getGameTime();
        // Game time went backwards: drop the window.
        if (now < pressure.lastDrain) {
            PRESSURE.remove(player);
        } else if (now >= pressure.until) {
            // After the window ends the entry stays until REFRESH_INTERVAL ticks past the last
            // drain, so a control arriving sooner does not drain early.
            if (now - pressure.lastDrain >= REFRESH_INTERVAL) {
                PRESSURE.remove(player);
            }
        } else if (hasProtection(player)) {
            drain(player, pressure, now);
        }
    }
    /**
     * Lowest priority sees results set by other listeners; effects already refused, or refused by
     * default via canBeAffected, cost no thought.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (event.getEntity().level().isClientSide || !(event.getEntity() instanceof Player)) {
            return;
        }
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) {
            return;
        }
        if (event.getResult() == MobEffectEvent.Applicable.Result.DEFAULT
                && !event.getEntity().canBeAffected(event.getEffectInstance())) {
            return;
        }
        if (resistEffect(event.getEntity(), event.getEffectInstance(), event.getEffectSource())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Highest priority runs release and drain before other pre-tick listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerTick(PlayerTickEvent.Pre event) {
        tick(event.getEntity());
    }

    /**
     * 有思绪时移除已存在的控制效果；
     * 除思绪耗尽眩晕外，其剩余时间计入控制压力。
     */
    public static void releaseRecoveredControls(Player player) {
        if (player.level().isClientSide || !hasProtection(player)) {
            return;
        }
        // Iterates a copy because removeEffect changes the active set.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (isControl(effect)) {
                long now = player.level().getGameTime();
                long exhaustionUntil = player.getPersistentData().getLong(EXHAUSTION_DAZE);
                // Recognises the exhaustion daze: applied at tick 1000 it stores 1040, and at 1010
                // its remaining 30 ticks fit within 31, while a 100-tick daze applied then does
                // not.
                boolean exhaustion = effect.getEffect().value() == ModEffects.DAZE.get()
                        && effect.getAmplifier() == 0 && !effect.isInfiniteDuration()
                        && exhaustionUntil >= now
                        && effect.getDuration() <= exhaustionUntil - now + 1L;
                // Other controls extend the window by their remaining time, opening it charged so
                // the first drain waits REFRESH_INTERVAL ticks.
                if (!exhaustion && effect.getDuration() != 0) {
                    Pressure pressure = remember(player, effect.getDuration(), now);
                    if (!pressure.charged) {
                        pressure.charged = true;
                        pressure.lastDrain = now;
                    }
                }
                // Every control is removed, exhaustion daze included; removing any daze also
                // forgets the stored end tick.
                player.removeEffect(effect.getEffect());
                if (effect.getEffect().value() == ModEffects.DAZE.get()) {
                    player.getPersistentData().remove(EXHAUSTION_DAZE);
                }
            }
        }
    }

}
