package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attribute.ModAttributes;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grudge, rank and ownership of undead: zombie-type servants and players who became living
 * corpses. Grudge lives in the persistent tag {@code icmGrudge}; each rank needs five times the
 * grudge of the one below (白僵 100 up to 旱魃 7,812,500) and stands for a cultivation realm.
 */
public final class UndeadControl {
    private static final String TAG_GRUDGE = "icmGrudge";
    private static final String TAG_OWNER = "icmUndeadOwner";
    private static final String TAG_REALM = "icmUndeadRealm";
    private static final String TAG_REPEL_STUN_UNTIL = "icmRepelStunUntil";
    private static final String ABILITY_TAG_PREFIX = "icmUndeadAbility.";
    /**
     * addLivingCorpseGrudge caps player grudge here. setGrudge itself does not check it.
     */
    private static final long MAX_GRUDGE = 1_000_000_000L;
    /** Raw Blood only feeds a living corpse while its grudge is below this. */
    private static final long RAW_BLOOD_GRUDGE_LIMIT = 1_000L;

    /**
     * These three arrays are matched by index. RANK_GRUDGE must stay ascending because rankIndex
     * stops at the first threshold it does not reach.
     */
    private static final String[] RANKS = {"白僵", "黑僵", "跳僵", "飞僵", "游尸", "伏尸", "不化骨", "旱魃"};
    private static final long[] RANK_GRUDGE = {100L, 500L, 2_500L, 12_500L, 62_500L, 312_500L, 1_562_500L, 7_812_500L};
    private static final String[] RANK_REALMS = {"练气前期", "练气后期", "筑基中期", "金丹前期", "元婴前期", "化神前期",
            "炼虚前期", "合体前期"};

    private UndeadControl() {}

    /** Vanilla zombie types (zombie, husk, drowned, zombie villager) serve as undead. */
    public static boolean isUndeadServantType(LivingEntity entity) {
        return entity instanceof Zombie;
    }

    public static boolean hasUndeadPowers(LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof Player) {
            return CultivationAccessoryItem.isLivingCorpse(entity);
        }
        return isUndeadServantType(entity);
    }

    public static long grudge(LivingEntity entity) {
        // A missing tag and any negative stored value both read as 0.
        return Math.max(0L, entity.getPersistentData().getLong(TAG_GRUDGE));
    }

    /** Index into the rank ladder, -1 below 白僵. */
    private static int rankIndex(LivingEntity entity) {
        long grudge = grudge(entity);
        int rank = -1;
        // For example, 3,000 grudge gives index 2 (跳僵), whose realm is 筑基中期.
        for (int i = 0; i < RANK_GRUDGE.length && grudge >= RANK_GRUDGE[i]; i++) rank = i;
        return rank;
    }

    public static boolean isAtLeastRank(LivingEntity entity, String rank) {
        if (!hasUndeadPowers(entity)) return false;
        // An unknown rank name gives -1, so the check is false.
        int required = List.of(RANKS).indexOf(rank);
        return required >= 0 && rankIndex(entity) >= required;
    }

    /** The realm an undead stands for: a summon's given realm, otherwise its rank's realm. */
    public static String levelFor(LivingEntity entity) {
        String stored = entity.getPersistentData().getString(TAG_REALM);
        // A summon's stored realm takes precedence over the realm of its grudge rank.
        if (!stored.isBlank()) return stored;
        int rank = rankIndex(entity);
        return rank < 0 ? "凡人" : RANK_REALMS[rank];
    }

    public static boolean isSealed(LivingEntity entity) {
        return entity.hasEffect(ModEffects.SPIRIT_SEAL);
    }

    /** Needs the server switch and undead-domain terrain changes allowed for the caster. */
    public static boolean isDroughtDomainEnabled(LivingEntity caster) {
        return ModServerConfig.droughtZombieDomainEnabled()
                && BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.UNDEAD_DOMAINS);
    }

    /**
     * One pulse of the 旱魃 drought: a few surface columns in the radius dry out, water
     * evaporates, grass and farmland turn to dry dirt, small plants wither.
     */
    public static void dryDroughtDomainPulse(ServerLevel level, Vec3 center, int radius, long now, LivingEntity caster) {
        if (radius <= 0 || !isDroughtDomainEnabled(caster)) return;
        // Radius 5 samples 15 columns. From radius 16 on, the count stays at 48.
        int samples = Math.min(48, radius * 3);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < samples; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // The square root spreads the samples evenly over the disc's area instead of bunching
            // them near the centre.
            double distance = Math.sqrt(level.random.nextDouble()) * radius;
            int x = (int) Math.floor(center.x + Math.cos(angle) * distance);
            int z = (int) Math.floor(center.z + Math.sin(angle) * distance);
            // The scan runs from 3 above to 8 below the centre and stops at the first non-air
            // block, changed or not. Only the topmost surface of a column dries, and water of any
            // level counts as water.
            for (int y = (int) Math.floor(center.y) + 3; y >= (int) Math.floor(center.y) - 8; y--) {
                cursor.set(x, y, z);
                BlockState state = level.getBlockState(cursor);
                if (state.isAir()) continue;
                BlockState dried = state.is(Blocks.WATER) ? Blocks.AIR.defaultBlockState()
                        : state.is(Blocks.SHORT_GRASS) ? Blocks.AIR.defaultBlockState()
                        : state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MUD)
                        ? Blocks.COARSE_DIRT.defaultBlockState()
                        : state.is(Blocks.FARMLAND) ? Blocks.DIRT.defaultBlockState() : null;
                if (dried != null) {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(cursor, dried, 3);
                    level.sendParticles(ParticleTypes.SMOKE, x + 0.5, y + 1.0, z + 0.5, 3, 0.25, 0.1, 0.25, 0.01);
                }
                break;
            }
        }
    }

    /**
     * A repel knocks the target out of its stride; a player's Thoughts may resist it, and only an
     * unresisted stun writes its timer.
     */
    public static void stunFromRepel(LivingEntity target, int ticks) {
        // Zero or negative ticks do nothing.
        if (ticks <= 0 || ThoughtControlGuard.resistForDuration(target, "repel_stun", null, ticks)) return;
        target.getPersistentData().putLong(TAG_REPEL_STUN_UNTIL, target.level().getGameTime() + ticks);
        // Horizontal motion stops. Only downward motion is kept, so a target in mid-jump still
        // falls.
        target.setDeltaMovement(0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
    }

    /** Binds a freshly created zombie to its summoner at the given realm and sets it on the target. */
    public static void initializeNpcSummon(Mob summon, LivingEntity owner, String realm, LivingEntity target) {
        CompoundTag data = summon.getPersistentData();
        data.putUUID(TAG_OWNER, owner.getUUID());
        // A null or unknown realm falls back to 练气前期.
        String level = realm == null || CultivationLevels.getRealmIndex(realm) < 0 ? "练气前期" : realm;
        data.putString(TAG_REALM, level);
        long grudge = 0L;
        for (int i = 0; i < RANKS.length; i++) {
            // The loop keeps the last match: the highest rank whose realm's stage does not exceed
            // the summon's stage, floored at 1. This depends on RANK_REALMS being ascending.
            if (CultivationLevels.getStageIndex(RANK_REALMS[i]) <= Math.max(1, CultivationLevels.getStageIndex(level))) {
                grudge = RANK_GRUDGE[i];
            }
        }
        setGrudge(summon, grudge);
        CultivationLevels.LevelDef def = CultivationLevels.getLevelDef(level);
        // Health is never set below 20.
        setBase(summon, Attributes.MAX_HEALTH, Math.max(20.0, def.maxHp()));
        setBase(summon, Attributes.ARMOR, def.armor());
        // Attack is 3 plus 2 per stage, so stage 4 gives 11.
        setBase(summon, Attributes.ATTACK_DAMAGE, 3.0 + Math.max(0, CultivationLevels.getStageIndex(level)) * 2.0);
        // Healing comes after raising maximum health so the summon starts full.
        summon.setHealth(summon.getMaxHealth());
        if (target != null && target.isAlive()) summon.setTarget(target);
    }

    /** The owner's summons crumble to ash once it is gone. */
    public static void releaseNpcSummons(ServerLevel level, UUID owner) {
        // Summons are collected first and discarded afterwards, so the entity iteration is not
        // changed while it is being walked.
        List<LivingEntity> summons = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living && isOwnedByOwnerUuid(living, owner)) summons.add(living);
        }
        for (LivingEntity summon : summons) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, summon.getX(), summon.getY() + 0.8, summon.getZ(),
                    16, 0.3, 0.5, 0.3, 0.02);
            summon.discard();
        }
    }

    public static boolean isOwnedByOwnerUuid(Entity entity, UUID owner) {
        CompoundTag data = entity.getPersistentData();
        // A null owner never matches.
        return owner != null && data.hasUUID(TAG_OWNER) && owner.equals(data.getUUID(TAG_OWNER));
    }

    public static boolean isOwnedByPlayer(Entity entity, Entity player) {
        return player != null && isOwnedByOwnerUuid(entity, player.getUUID());
    }

    public static void initializeLivingCorpsePlayer(ServerPlayer player) {
        // Rewriting the stored grudge brings the GRUDGE attribute's base in line with it.
        setGrudge(player, grudge(player));
    }

    public static void clearLivingCorpsePlayerAbilities(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The keys are copied before removal because removing from the live key set while
        // iterating it would fail.
        for (String key : new ArrayList<>(data.getAllKeys())) {
            if (key.startsWith(ABILITY_TAG_PREFIX)) data.remove(key);
        }
        setGrudge(player, 0L);
    }

    /** Returns false when nothing was added: not a living corpse, nothing to add, or grudge full. */
    public static boolean addLivingCorpseGrudge(ServerPlayer player, long amount) {
        if (amount <= 0L || !CultivationAccessoryItem.isLivingCorpse(player)) return false;
        long current = grudge(player);
        if (current >= MAX_GRUDGE) return false;
        // The result is clamped at MAX_GRUDGE. For example, 999,999,990 plus 50 ends at
        // 1,000,000,000.
        setGrudge(player, Math.min(MAX_GRUDGE, current + amount));
        return true;
    }

    /**
     * Feeds one item (or the whole stack with shift) as grudge. Raw Blood only feeds below 1000
     * grudge, so past that the caller compresses it into crystals instead.
     */
    public static boolean feedLivingCorpsePlayer(ServerPlayer player, ItemStack stack, int grudgePerItem, boolean shiftAll) {
        if (stack.isEmpty() || grudgePerItem <= 0) return false;
        long current = grudge(player);
        int usable = shiftAll ? stack.getCount() : 1;
        // A long product keeps a large stack times a large per-item value from overflowing int.
        long gained = (long) usable * grudgePerItem;
        if (stack.is(ModItems.BLOOD.get())) {
            // Example: 950 grudge, 20 per item, shift on a stack of 64. Room is 50, usable is 3
            // and gained is 60, ending at 1,010.
            long room = RAW_BLOOD_GRUDGE_LIMIT - current;
            if (room <= 0L) return false;
            // Ceiling division: the last item may cross the limit, but never more than one.
            usable = (int) Math.min(usable, (room + grudgePerItem - 1) / grudgePerItem);
            gained = (long) usable * grudgePerItem;
        }
        // Items are only taken after grudge was actually added. A player who is not a living
        // corpse keeps the stack.
        if (!addLivingCorpseGrudge(player, gained)) return false;
        // Players with instabuild keep their items.
        if (!player.getAbilities().instabuild) stack.shrink(usable);
        return true;
    }

    private static void setGrudge(LivingEntity entity, long grudge) {
        // The tag holds the value. The attribute only mirrors it on entities that have one.
        entity.getPersistentData().putLong(TAG_GRUDGE, grudge);
        AttributeInstance attribute = entity.getAttribute(ModAttributes.GRUDGE);
        if (attribute != null) attribute.setBaseValue(grudge);
    }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }
}
