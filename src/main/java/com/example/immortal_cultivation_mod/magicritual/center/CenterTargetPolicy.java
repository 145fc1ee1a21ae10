/*
 * Holds the permission and targeting rules for Magic Centers, based on owner, controllers, the
 * per-center player list, mob switches and server permission level. Editing, controller management
 * and fuel withdrawal are all refused for structure trap centers. Effect and forcefield checks
 * treat players through the center's player list and other entities through the center's own
 * targeting or mob switches.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Single source of truth for Magic Center side effects and authorization. */
public final class CenterTargetPolicy {
    private CenterTargetPolicy() {
    }

    /**
     * Anyone may edit an unowned center. Otherwise the owner, a controller, or a player with
     * permission level 2 may edit.
     */
    public static boolean canEdit(MagicCenterBlockEntity center, Player player) {
        if (center.isStructureTrap()) {
            return false;
        }
        return center.getOwnerUuid() == null
                || center.isOwner(player)
                || center.isController(player)
                || player.hasPermissions(2);
    }

    /**
     * Controllers can edit but cannot manage the controller list. Only the owner or a level 2
     * player can.
     */
    public static boolean canManageControllers(MagicCenterBlockEntity center, Player player) {
        if (center.isStructureTrap()) {
            return false;
        }
        return center.isOwner(player) || player.hasPermissions(2);
    }

    /**
     * Withdrawing fuel follows exactly the edit rule.
     */
    public static boolean canWithdrawFuel(MagicCenterBlockEntity center, Player player) {
        return canEdit(center, player);
    }

    /** Owners and listed players benefit; other entities follow the circle's targeting. */
    public static boolean receivesBlankBenefit(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player) {
            return center.isOwner(player) || center.isPlayerExcluded(player);
        }
        return center.isAffectedByCircle(entity);
    }

    /** Owners and listed players are exempt from harmful effects. */
    public static boolean receivesHarmfulEffect(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player && (center.isOwner(player) || center.isPlayerExcluded(player))) {
            return false;
        }
        return center.isAffectedByCircle(entity);
    }

    public static boolean receivesBeneficialEffect(MagicCenterBlockEntity center, LivingEntity entity) {
        return receivesBlankBenefit(center, entity);
    }

    /**
     * The result is the inverse of isPlayerExcluded, so a player on the center's list is not
     * authorized by this check.
     */
    public static boolean isAuthorizedPlayer(MagicCenterBlockEntity center, Player player) {
        return !center.isPlayerExcluded(player);
    }

    /**
     * Players depend on the exclusion list; other living entities use the
     * hostile and passive mob switches. Non-living entities never cross.
     */
    public static boolean mayCrossForcefield(MagicCenterBlockEntity center, Entity entity) {
        if (entity instanceof Player player) {
            return !center.isPlayerExcluded(player);
        }
        if (entity instanceof LivingEntity living) {
            // A hostile mob (Enemy) may cross only when isAllowHostileMobs is false. Any other
            // living entity may cross only when isAllowPassiveMobs is false.
            return living instanceof Enemy ? !center.isAllowHostileMobs() : !center.isAllowPassiveMobs();
        }
        return false;
    }
}
