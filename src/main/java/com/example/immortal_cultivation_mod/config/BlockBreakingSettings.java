/*
 * Decides whether a block-breaking effect may go ahead, using a bitmask of disabled categories
 * that each player keeps in their persistent data. enabled traces the acting entity back to an
 * owning player through projectile owners and recorded owner UUIDs, then checks that player's mask
 * and the separate outward-qi flag kept by QiInfusedWeapon. setDisabledMask keeps that flag in
 * step with the EXTERNAL_QI bit. A thread-local Source lets a caller wrap work in withSource so
 * deeper code can recover the category and actor through source(). The stored mask is copied to
 * the new player object when a player is cloned.
 */
package com.example.immortal_cultivation_mod.config;

import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Player-owned kill switches for block-breaking effects caused by spells, qi and companions. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class BlockBreakingSettings {
    /**
     * Persistent-data key for the saved mask; while it is absent the mask is derived from the
     * outward-qi flag instead.
     */
    private static final String TAG = "ImmortalCultivationBlockBreakingDisabled";
    /**
     * Holds the category and actor of the withSource call currently running on this thread, or
     * nothing outside any such call.
     */
    private static final ThreadLocal<Source> SOURCE = new ThreadLocal<>();

    /**
     * Each category owns one bit, 1 << shift; shift 9 is not assigned, so SPECIAL_ITEMS is 1024
     * and the union of all bits is 1535.
     */
    public enum Category {
        ALL("all", 0), SPELLS("spells", 1), WEAPONS("weapons", 2),
        EXTERNAL_QI("external_qi", 3), FLAME_VESSELS("flame_vessels", 4),
        COMBAT_IMPACTS("combat_impacts", 5), COMPANIONS("companions", 6),
        TECHNIQUES("techniques", 7), UNDEAD_DOMAINS("undead_domains", 8),
        SPECIAL_ITEMS("special_items", 10);

        private final String id;
        private final int bit;

        Category(String id, int shift) {
            this.id = id;
            this.bit = 1 << shift;
        }

        public String id() {
            return id;
        }

        public int bit() {
            return bit;
        }
    }

    public record Source(Category category, Entity actor) {}

    private BlockBreakingSettings() {}

    /**
     * Recomputed on each call by ORing every category bit (1535), and used to strip unknown bits
     * from saved or incoming masks.
     */
    public static int validMask() {
        int mask = 0;
        for (Category category : Category.values()) mask |= category.bit();
        return mask;
    }

    /**
     * With no saved mask, the result is 0 when outward qi may break blocks and 8 (EXTERNAL_QI
     * alone) when it may not.
     */
    public static int disabledMask(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        return tag.contains(TAG)
                ? tag.getInt(TAG) & validMask()
                : QiInfusedWeapon.outwardQiBlockBreakingEnabled(player) ? 0 : Category.EXTERNAL_QI.bit();
    }

    /**
     * Clears unknown bits, saves the mask, then mirrors the EXTERNAL_QI bit into QiInfusedWeapon.
     * A mask of 8 therefore also turns off outward-qi block breaking there.
     */
    public static void setDisabledMask(ServerPlayer player, int mask) {
        mask &= validMask();
        player.getPersistentData().putInt(TAG, mask);
        QiInfusedWeapon.setOutwardQiBlockBreaking(player, (mask & Category.EXTERNAL_QI.bit()) == 0);
    }

    /**
     * Example: with mask 2 (SPELLS), a SPELLS effect is refused, while a WEAPONS effect passes if
     * no companion rule applies. The ALL bit refuses every category.
     */
    public static boolean enabled(Entity actor, Category category) {
        ServerPlayer player = playerOwner(actor);
        // With no online owner, unowned actors are allowed and actors that record an owner are
        // refused.
        if (player == null) return !hasPlayerOwner(actor);
        if (player.isRemoved()) return false;
        int mask = disabledMask(player);
        if ((mask & (Category.ALL.bit() | category.bit())) != 0) return false;
        // Anything not launched directly by the player counts as a companion.
        if (projectileSource(actor) != player && (mask & Category.COMPANIONS.bit()) != 0) return false;
        // EXTERNAL_QI must also pass the QiInfusedWeapon flag, even when the mask has no
        // EXTERNAL_QI bit.
        return category != Category.EXTERNAL_QI || QiInfusedWeapon.outwardQiBlockBreakingEnabled(player);
    }

    /**
     * Walks at most 8 links, first through projectile owners, then through recorded owner UUIDs.
     * Returns null on a self-owned link, a missing owner id, a non-server level, an owner that
     * cannot be found, or when the 8 links run out.
     */
    public static ServerPlayer playerOwner(Entity actor) {
        Entity entity = actor;
        for (int depth = 0; entity != null && depth < 8; depth++) {
            if (entity instanceof ServerPlayer player) return player;
            if (entity instanceof Projectile projectile && projectile.getOwner() != entity) {
                entity = projectile.getOwner();
                continue;
            }
            UUID ownerId = ownerId(entity);
            if (ownerId == null || !(entity.level() instanceof ServerLevel level)) return null;
            Entity owner = level.getEntity(ownerId);
            // The level lookup only sees that level, so the owner is then sought among all online
            // players by UUID.
            if (owner == null) owner = level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == entity) return null;
            entity = owner;
        }
        return null;
    }

    /**
     * Sources are tried in a fixed order and the first match wins, so an ownable owner is
     * preferred over any UUID stored in persistent data.
     */
    private static UUID ownerId(Entity actor) {
        if (actor instanceof XuanjinZhengEntity zheng && !zheng.isFree()) return zheng.ownerId();
        if (actor instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return ownable.getOwnerUUID();
        CompoundTag data = actor.getPersistentData();
        if (data.hasUUID("icmUndeadOwner")) return data.getUUID("icmUndeadOwner");
        if (data.hasUUID("icmNpcSummonOwner")) return data.getUUID("icmNpcSummonOwner");
        CompoundTag npc = data.getCompound("ImmortalCultivationNpc");
        if (npc.hasUUID("CommandOwner")) return npc.getUUID("CommandOwner");
        if (npc.hasUUID("FollowingPlayer")) return npc.getUUID("FollowingPlayer");
        return null;
    }

    /** Unowned mobs fail open, while actors with a recorded but unresolved owner fail closed. */
    private static boolean hasPlayerOwner(Entity actor) {
        // The projectile chain is resolved first, so a projectile counts as owned when its shooter
        // records an owner.
        Entity source = projectileSource(actor);
        return source != null && ownerId(source) != null;
    }

    /**
     * Follows projectile owners for up to 8 links, stopping at a null or self owner. A
     * non-projectile is returned unchanged, and a null actor gives null.
     */
    private static Entity projectileSource(Entity actor) {
        Entity current = actor;
        for (int depth = 0; current instanceof Projectile projectile && depth < 8; depth++) {
            Entity owner = projectile.getOwner();
            if (owner == null || owner == current) break;
            current = owner;
        }
        return current;
    }

    /**
     * Inside withSource, the active category overrides the fallback, and the stored actor wins
     * unless it is null.
     */
    public static Source source(Category fallback, Entity actor) {
        Source current = SOURCE.get();
        return current == null ? new Source(fallback, actor)
                : new Source(current.category(), current.actor() == null ? actor : current.actor());
    }

    /**
     * Calls may nest: the prior Source is restored in finally even if the action throws, and the
     * thread-local is removed when there was none.
     */
    public static <T> T withSource(Category category, Entity actor, Supplier<T> action) {
        Source previous = SOURCE.get();
        SOURCE.set(new Source(category, actor));
        try {
            return action.get();
        } finally {
            if (previous == null) SOURCE.remove();
            else SOURCE.set(previous);
        }
    }

    /**
     * Adapts a Runnable to the Supplier form, returning null as the unused result.
     */
    public static void runWithSource(Category category, Entity actor, Runnable action) {
        withSource(category, actor, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Copies the mask only when one was saved, so a player who never saved a choice keeps the
     * derived default.
     */
    public static void copy(Player original, Player clone) {
        if (original.getPersistentData().contains(TAG)) {
            clone.getPersistentData().putInt(TAG, original.getPersistentData().getInt(TAG) & validMask());
        }
    }

    /**
     * Fires on PlayerEvent.Clone, which NeoForge posts when a new player object replaces the old
     * one, for example on respawn.
     */
    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        copy(event.getOriginal(), event.getEntity());
    }
}
