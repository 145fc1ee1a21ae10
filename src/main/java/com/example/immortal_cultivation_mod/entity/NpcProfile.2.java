package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class NpcProfile {

    private static void migrateProfile(PathfinderMob mob, CompoundTag tag, String archetype, int profileSeed) {
        int profileVersion = tag.getInt("ProfileVersion");
        // A missing Skin or Gender, or a profile older than version 5, rerolls both from the seed
        // so they stay a matching pair.
        if (!tag.contains("Skin") || !tag.contains("Gender") || profileVersion < 5) {
            NpcSkinCatalog.Skin skin = selectSkin(archetype, profileSeed);
            tag.putString("Skin", skin.texture());
            tag.putString("Gender", skin.gender());
        }
        tag.putString("Gender", normalizeGender(tag.getString("Gender")));
        // Realm is rerolled only for old non-mortal profiles. MaxQi below is always recomputed
        // from the realm, and Qi is clamped into the new range.
        if (profileVersion < 5 && !"fanren".equals(archetype)) tag.putString("Realm", defaultRealm(archetype, profileSeed));
        String realm = tag.getString("Realm");
        int maxQi = CultivationLevels.getLevelDef(realm).maxQi();
        tag.putInt("MaxQi", maxQi); tag.putInt("Qi", Mth.clamp(tag.getInt("Qi"), 0, maxQi));
        String oldName = tag.getString("Name");
        // The name counts as generic when the mob has no custom name, or when its custom name is
        // just the stored profile name.
        boolean vanillaOrGeneric = !mob.hasCustomName() || mob.getName().getString().equals(oldName);
        // Blank names and names made only of Latin letters and spaces are replaced as well. On the
        // client only the tag changes, and the displayed name is left to the server.
        if (vanillaOrGeneric || oldName.isBlank() || oldName.matches("[A-Za-z ]+")) {
            String newName = chineseName(profileSeed, 0, tag.getString("Gender"));
            tag.putString("Name", newName); if (!mob.level().isClientSide) {
                mob.setCustomName(Component.literal(newName)); mob.setCustomNameVisible(false);
            }
        }
        tag.putString("Personality", normalizePersonality(tag.getString("Personality")));
        String identity = normalizeIdentity(tag.getString("Identity"));
        // An identity not found in CULTIVATOR_IDENTITIES is replaced with one chosen from the
        // archetype and seed.
        tag.putString("Identity", CULTIVATOR_IDENTITIES.contains(identity) ? identity : selectIdentity(archetype, profileSeed));
        if (!tag.contains("BodyType")) tag.putString("BodyType", defaultBodyType(archetype));
        if (!tag.contains("Family") || profileVersion < 5) tag.put("Family", stringList(defaultFamily(profileSeed)));
        if (!tag.contains("Inventory")) {
            writeInventory(mob, tag, defaultInventory(archetype, tag.getString("Identity"), profileSeed));
        } else if (profileVersion < 3) {
            mergeMissingDefaultInventory(mob, tag, archetype);
        }
        if (profileVersion < 16 && ("talisman_cultivator".equals(tag.getString("Identity"))
                || "formation_cultivator".equals(tag.getString("Identity")))) {
            mergeMissingDefaultInventory(mob, tag, archetype);
        }
        if (profileVersion < 18 && "corpse_cultivator".equals(tag.getString("Identity"))) {
            mergeMissingCorpseCultivatorItems(mob, tag, profileSeed);
        }
        if (profileVersion < 19) mergeMissingSpecialistForgingSlip(mob, tag, profileSeed);
        // Old profiles get a full loadout migration. Newer ones only repair the known methods and
        // reselect the best of them.
        if (profileVersion < 15) migrateNpcLoadout(tag, archetype, profileSeed);
        else { ensureKnownMethods(tag); chooseBestKnownMethod(tag); }
        if (profileVersion < 8) {
            CompoundTag rels = tag.getCompound("Relationships");
            for (String key : rels.getAllKeys()) {
                CompoundTag relation = rels.getCompound(key);
                if (relation.getInt("Hatred") > 0) {
                    // Profiles older than version 8 turn every positive Hatred into its negative,
                    // leaving zero and negative values untouched.
                    relation.putInt("Hatred", -relation.getInt("Hatred"));
                    rels.put(key, relation);
                }
            }
            tag.put("Relationships", rels);
        }
        if (profileVersion < 14) {
            CompoundTag relationships = tag.getCompound("Relationships");
            for (String key : relationships.getAllKeys()) {
                CompoundTag relation = relationships.getCompound(key);
                // Profiles older than version 14 negate every Hatred value, whatever its sign. A
                // profile older than 8 passes through both steps in order, so a stored 30 becomes
                // -30 here and then 30 again.
                relation.putInt("Hatred", -relation.getInt("Hatred"));
                relationships.put(key, relation);
            }
            tag.put("Relationships", relationships);
        }
        if (profileVersion < 9 && "fanren".equals(archetype)) {
            // Mortals trade spirit stones for copper coins at four coins per stone
            List<ItemStack> inventory = inventory(mob);
            int converted = 0;
            for (int slot = 0; slot < inventory.size(); slot++) {
                ItemStack stack = inventory.get(slot);
                if (stack.is(item("immortal_cultivation_mod:spirit_stone"))) {
                    // Stones are cleared from their slots before coins are counted and inserted,
                    // so the freed slots can take the new coins.
                    converted += stack.getCount() * 4; inventory.set(slot, ItemStack.EMPTY);
                }
            }
            int copper = countInventoryItem(inventory, item("immortal_cultivation_mod:copper_coin"));
            if (copper < 24) {
                // Every mortal is topped up to 24 coins, and coins from converted stones come on
                // top. For example, 10 coins held and 2 stones give 24 - 10 + 8 = 22 new coins,
                // for 32 in all. With 30 coins held and the same 2 stones, only the 8 converted
                // coins are added.
                insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:copper_coin"), 24 - copper + converted));
            } else if (converted > 0) {
                insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:copper_coin"), converted));
            }
            writeInventory(mob, tag, inventory);
        }
        // Every profile older than version 11 gets missing default items merged in, even if an
        // earlier step in this method already merged them.
        if (profileVersion < 11) mergeMissingDefaultInventory(mob, tag, archetype);
    }



    public static void tickCultivation(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        if (!mob.level().isClientSide) {
            tickControlState(mob);
            NpcCultivation.tick(mob);
        }
        // The rest runs only on the server and only every 20 ticks, so regeneration and ageing are
        // counted per second.
        if (mob.level().isClientSide || mob.tickCount % 20 != 0) return;
        CompoundTag tag = profile(mob);
        tickNpcAge(mob, tag);
        // Ageing may have just killed the mob, so no regeneration follows a fatal age tick.
        if (!mob.isAlive()) return;
        tickThoughts(mob, tag);
        chooseBestKnownMethod(tag);
        int maxQi = tag.getInt("MaxQi");
        int regen = switch (archetype) {
            case "lianqi" -> 3; case "zhuji" -> 8; case "jindan" -> 18; default -> 1;
        };
        // Qi Gathering replaces the archetype rate with 5% of MaxQi, and at least 1. For example,
        // MaxQi 1000 gives 50 per second.
        if (mob.hasEffect(ModEffects.QI_GATHERING)) regen = Math.max(1, maxQi * 5 / 100);
        regen = CenterEffectSupport.adjustNaturalQiRegen(mob, regen);
        // Spirit Seal keeps 30% of the rate, rounded down, so 8 becomes 2.
        if (mob.hasEffect(ModEffects.SPIRIT_SEAL)) regen = Math.max(0, Mth.floor(regen * 0.30D));
        regen = UndeadAbilitySystem.adjustQiRegen(mob, regen);
        regen = CultivationBestiaryBeastEntity.adjustQiRegeneration(mob, regen);
        // The sum is taken as a long so a large stored Qi plus regen cannot overflow before it is
        // capped at MaxQi.
        tag.putInt("Qi", (int) Math.min(maxQi, (long) tag.getInt("Qi") + regen));
    }

    static CompoundTag cultivationProfile(PathfinderMob mob) { return profile(mob); }

    static double autonomousProgressPerSecond(CompoundTag tag) {
        String realm = tag.getString("Realm");
        String methodId = tag.getString("Method");
        if (!CultivationMethods.canGainProgress(methodId, realm)) return 0.0D;
        // Realm index 3 gives 1200 + 600 * 2 = 2400 seconds for a full realm at a multiplier of
        // 100%. Index 0 and index 1 both give 1200 seconds.
        double secondsToRealm = 1200.0D + 600.0D * Math.max(0, CultivationLevels.getRealmIndex(realm) - 1);
        int multiplier = methodMultiplierPercent(CultivationMethods.get(methodId), strings(tag.getList("SpiritRoots", Tag.TAG_STRING)));
        return CultivationLevels.getTotalQiNeeded(realm) / secondsToRealm * multiplier / 100.0D;
    }

    static boolean completeAutonomousBreakthrough(PathfinderMob mob, String expectedRealm) {
        CompoundTag tag = profile(mob);
        String realm = tag.getString("Realm");
        String next = CultivationLevels.getNextStage(realm);
        long required = CultivationLevels.getTotalQiNeeded(realm);
        // The breakthrough aborts if the realm changed since it was scheduled, there is no next
        // stage, the method cannot progress in this realm, or progress falls short.
        if (!realm.equals(expectedRealm) || next == null || !CultivationMethods.canGainProgress(tag.getString("Method"), realm)
                || tag.getLong("CultivationProgress") < required) return false;
        CultivationLevels.LevelDef oldDef = CultivationLevels.getLevelDef(realm), newDef = CultivationLevels.getLevelDef(next);
        // Surplus progress carries over but never exceeds the next stage's requirement.
        tag.putString("Realm", next); tag.putLong("CultivationProgress", Math.min(CultivationLevels.getTotalQiNeeded(next), tag.getLong("CultivationProgress") - required));
        tag.putInt("MaxQi", newDef.maxQi()); tag.putInt("Qi", newDef.maxQi());
        // Age holds remaining lifespan. A breakthrough adds the growth in maximum age, never a
        // negative amount, and clamps the result to the int range.
        tag.putInt("Age", (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tag.getInt("Age")) + Math.max(0, newDef.maxAge() - oldDef.maxAge())));
        chooseBestKnownMethod(tag);
        LinkedHashSet<String> spells = new LinkedHashSet<>(strings(tag.getList("Spells", Tag.TAG_STRING)));
        // New spells are merged into a LinkedHashSet, so existing spells keep their order and
        // duplicates are dropped.
        spells.addAll(selectRandomSpells(archetypeOf(mob), next, strings(tag.getList("SpiritRoots", Tag.TAG_STRING)), tag.getString("Identity"), tag.getString("Method"), mob.getUUID().hashCode()));
        tag.put("Spells", stringList(List.copyOf(spells)));
        applyRealmStats(mob, next, true);
        AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack damage is only ever raised here, to at least 2 plus 2 per stage index.
        if (attack != null) attack.setBaseValue(Math.max(attack.getBaseValue(), 2.0D + CultivationLevels.getStageIndex(next) * 2.0D));
        refreshWantedOrder(mob, tag);
        return true;
    }

    /**
     * At zero Thoughts the mob is dazed for 2 seconds on each per-second tick. Thoughts regain 5
     * every 1200 ticks, capped at 100.
     */
    private static void tickThoughts(PathfinderMob mob, CompoundTag tag) { int thoughts = Mth.clamp(tag.getInt("Thoughts"), 0, 100); boolean empty = thoughts <= 0; if (mob.tickCount % 1200 == 0 && thoughts < 100) { int amount = Math.max(1, 5); thoughts = Math.min(100, thoughts + amount); } tag.putInt("Thoughts", thoughts); if (empty) mob.addEffect(new MobEffectInstance(ModEffects.DAZE, 40, 0, false, true, true)); }

    public static boolean tryUseIdentityCombatAbility(PathfinderMob mob) {
        CompoundTag tag = profile(mob); String identity = normalizeIdentity(tag.getString("Identity")); if (!"corpse_cultivator".equals(identity) || tag.getBoolean("CorpseSummonUsed")) return false;
        if (!(mob.getTarget() instanceof LivingEntity target) || !target.isAlive() || isSparPair(mob, target) || !(mob.level() instanceof ServerLevel level)) return false;
        // The zombie spawns 1.5 blocks to one side, perpendicular to the line toward the target.
        // If the two stand almost on the same spot, the look direction is used instead.
        Zombie zombie = EntityType.ZOMBIE.create(level); if (zombie == null) return false; Vec3 toward = target.position().subtract(mob.position()); if (toward.horizontalDistanceSqr() < 0.01D) toward = mob.getLookAngle(); Vec3 side = new Vec3(-toward.z, 0.0D, toward.x).normalize().scale(mob.getRandom().nextBoolean() ? 1.5D : -1.5D);
        // The one-time summon flag is set only after the zombie was actually added to the world.
        zombie.moveTo(mob.getX() + side.x, mob.getY() + 0.1D, mob.getZ() + side.z, mob.getYRot(), 0.0F); UndeadControl.initializeNpcSummon(zombie, mob, tag.getString("Realm"), target); if (!level.addFreshEntity(zombie)) return false;
        tag.putBoolean("CorpseSummonUsed", true); tag.putUUID("CorpseSummonUuid", zombie.getUUID()); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, zombie.getX(), zombie.getY() + 1.0D, zombie.getZ(), 36, 0.45D, 0.80D, 0.45D, 0.035D); level.sendParticles(ParticleTypes.LARGE_SMOKE, zombie.getX(), zombie.getY() + 0.8D, zombie.getZ(), 18, 0.35D, 0.55D, 0.35D, 0.020D); return true;
    }

    public static void releaseCorpseSummon(PathfinderMob mob) { if (mob.level() instanceof ServerLevel level) UndeadControl.releaseNpcSummons(level, mob.getUUID()); }

    public static boolean tryUseRoyalPendant(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        CompoundTag tag = profile(mob);
        if (!"royal".equals(normalizeIdentity(tag.getString("Identity"))) || tag.getBoolean("RoyalPendantUsed")) return false;
        List<ItemStack> inventory = inventory(mob);
        if (countInventoryItem(inventory, ModItems.PROTECTIVE_JADE_PENDANT.get()) <= 0) return false;
        removeInventoryItems(inventory, ModItems.PROTECTIVE_JADE_PENDANT.get(), 1);
        writeInventory(mob, tag, inventory);
        // The pendant works once per NPC. It costs one pendant and leaves the NPC at 1 health,
        // with all effects cleared and a 10-second Heal V.
        tag.putBoolean("RoyalPendantUsed", true); mob.setHealth(1.0F); mob.removeAllEffects(); mob.addEffect(new MobEffectInstance(MobEffects.HEAL, 200, 4, false, true, true));
        if (mob.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, mob.getX(), mob.getY() + 1.0D, mob.getZ(), 40, 0.55D, 0.80D, 0.55D, 0.080D);
        return true;
    }

    private static void tickNpcAge(PathfinderMob mob, CompoundTag tag) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        long currentDay = level.getServer().overworld().getDayTime() / 24000L;
        // The first day seen only records a baseline, so no age is deducted.
        if (!tag.contains("LastAgeDay")) { tag.putLong("LastAgeDay", currentDay); return; }
        long previousDay = tag.getLong("LastAgeDay"); if (currentDay <= previousDay) return;
        long elapsed = currentDay - previousDay;
        // The elapsed day count is clamped so the cast to int cannot wrap.
        int age = (int) Math.min(Integer.MAX_VALUE, elapsed);
        int remaining = Math.max(0, tag.getInt("Age") - age);
        tag.putInt("Age", remaining); tag.putLong("LastAgeDay", currentDay);
        // When the lifespan reaches zero, the NPC is killed outright.
        if (remaining <= 0) mob.hurt(mob.damageSources().genericKill(), Float.MAX_VALUE);
    }

    private static void tickControlState(PathfinderMob mob) {
        CompoundTag tag = profile(mob);
        if (tag.hasUUID("SparPlayer")) {
            Player partner = mob.level().getPlayerByUUID(tag.getUUID("SparPlayer"));
            // The spar ends when the partner is gone, dead, or in another level, or when either
            // side drops to 1 health or below.
            if (partner == null || !partner.isAlive() || partner.level() != mob.level() || mob.getHealth() <= 1.0F || partner.getHealth() <= 1.0F) { endSpar(mob); return; }
            long now = mob.level().getGameTime(), end = tag.getLong("SparCountdownEnd");
            if (end > now) {
                mob.setTarget(null); mob.getNavigation().stop(); Vec3 velocity = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, velocity.y, 0.0D);
                // Remaining ticks are rounded up to whole seconds, at least 1. The message is sent
                // only when the shown second drops below the stored one.
                int seconds = Math.max(1, (int) Math.ceil((end - now) / 20.0D));
                if (seconds < tag.getInt("SparCountdownSecond")) {
                    tag.putInt("SparCountdownSecond", seconds);
                    partner.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_countdown", seconds), true);
                }
                return;
            }
            if (tag.contains("SparCountdownEnd")) {
                tag.remove("SparCountdownEnd"); tag.remove("SparCountdownSecond");
                partner.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spar_go"), true);
            }
            mob.setNoAi(false); mob.setTarget(partner);
            return;
        }
        if (mob.level() instanceof ServerLevel serverLevel) {
            if (tag.hasUUID("RetaliationPlayer")) {
                Player retaliationTarget = serverLevel.getPlayerByUUID(tag.getUUID("RetaliationPlayer"));
                if (retaliationTarget instanceof ServerPlayer target && target.isAlive() && shouldAttackPlayer(mob, target)) {
                    mob.setTarget(target);
                } else {
                    tag.remove("RetaliationPlayer");
                }
            }
            if (mob.tickCount % 10 == 0) {
                ServerPlayer nearest = null;
                // 1024 is a squared distance, 32 blocks. Because the check uses <=, a later player
                // at exactly the same distance replaces the earlier one.
                double nearestDistance = 1024.0D;
                boolean cultivatorNpc = !"fanren".equals(archetypeOf(mob));
                for (ServerPlayer candidate : serverLevel.players()) {
                    double distance = mob.distanceToSqr(candidate);
                    boolean exposedLivingCorpse = cultivatorNpc
                            && CultivationAccessoryItem.isLivingCorpse(candidate)
                            && !DisguiseMaskItem.isWearing(candidate)
                            && mob.getSensing().hasLineOfSight(candidate);
                    if (candidate.isAlive()
                            && distance <= nearestDistance
                            && (exposedLivingCorpse || relationship(mob, candidate).getInt("Hatred") >= 100)) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
                if (nearest != null) {
                    mob.setTarget(nearest);
                }
            }

            // A player target that no longer passes shouldAttackPlayer is dropped. One that still
            // passes ends this tick's control logic.
            if (mob.getTarget() instanceof ServerPlayer targetPlayer) {
                if (shouldAttackPlayer(mob, targetPlayer)) {
                    return;
                }
                mob.setTarget(null);
            }
        }
        if (mob.getTarget() instanceof LivingEntity target && target.isAlive()) return;
        if (tag.hasUUID("InteractingPlayer")) {
            Player player = mob.level().getPlayerByUUID(tag.getUUID("InteractingPlayer"));
            // The interaction is released when the player is gone, dead, or in another level, or
            // when the timeout has passed. Otherwise the NPC stands still and faces the player.
            if (player == null || !player.isAlive() || player.level() != mob.level() || mob.level().getGameTime() > tag.getLong("InteractionTimeout")) {
                releaseInteraction(mob);
            } else {
                mob.getNavigation().stop(); Vec3 velocity = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, velocity.y, 0.0D); mob.lookAt(player, 25.0F, 25.0F);
                return;
            }
        }
        if (tag.getBoolean("StayHere")) {
            double x = tag.getDouble("StayX"), y = tag.getDouble("StayY"), z = tag.getDouble("StayZ");
            double distance = mob.distanceToSqr(x, y, z);
            // 2.25 is squared, so the NPC walks back once it is more than 1.5 blocks from its stay
            // point.
            if (distance > 2.25D) mob.getNavigation().moveTo(x, y, z, 0.9D); else { mob.getNavigation().stop(); Vec3 v = mob.getDeltaMovement(); mob.setDeltaMovement(0.0D, v.y, 0.0D); }
            return;
        }
        if (!tag.hasUUID("FollowingPlayer") || !(mob.level() instanceof ServerLevel level)) return;
        Player owner = level.getPlayerByUUID(tag.getUUID("FollowingPlayer"));
        if (owner == null || !owner.isAlive()) return;
        double distance = mob.distanceToSqr(owner);
        // Beyond 32 blocks the NPC teleports next to its owner, and beyond 3.5 blocks it paths
        // toward them. Closer than that, it stops.
        if (distance > 1024.0D) { mob.teleportTo(owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D); mob.getNavigation().stop(); }
        else if (distance > 12.25D) { mob.getNavigation().moveTo(owner, 1.08D * chaseSpeedMultiplier(mob)); }
        else { mob.getNavigation().stop(); }
    }

    public static void openInteraction(PathfinderMob mob, ServerPlayer player) {
        ensure(mob, archetypeOf(mob)); CompoundTag relation = relationship(mob, player); long now = mob.level().getGameTime();
        // Any refusal blocks the interaction, but only hatred or permanent enmity also makes the
        // NPC attack.
        if (relation.getInt("Hatred") >= 100 || relation.getBoolean("PermanentEnemy") || relation.getLong("RefuseUntil") > now) {
            if (relation.getInt("Hatred") >= 100 || relation.getBoolean("PermanentEnemy")) mob.setTarget(player);
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.npc_refuses_interaction")); return;
        }
        if (!beginInteraction(mob, player)) { player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.npc.busy")); return; }
        rememberPlayer(mob, player); sendProfile(mob, player, true, "");
    }

}
