package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import java.util.List;
import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

public final class NpcProfile {
    private enum SocialAction {
        PRAISE(65), JOKE(55), INSULT(60), THREATEN(45);

        private final int baseChance;

        SocialAction(int baseChance) {
            this.baseChance = baseChance;
        }

        private int baseChance() {
            return baseChance;
        }
    }

    /**
     * Resolves a translation key to a random variation.
     * npc.dialogue.* keys pick one of six variants, other keys one of three;
     * variant 0 is the base key itself, the others append ".1", ".2", ...
     */
    private static String randomDialogue(PathfinderMob mob, String baseKey) {
        // The keys are built as baseKey, baseKey.1, and so on, so each key prefix needs that many
        // translations present.
        int variants = baseKey.startsWith("npc.dialogue.") ? 6 : 3;
        int variant = mob.getRandom().nextInt(variants);
        return variant == 0 ? baseKey : baseKey + "." + variant;
    }

    private static int giftExpectation(PathfinderMob mob) {
        String realm = profile(mob).getString("Realm");
        int realmIndex = CultivationLevels.getRealmIndex(realm);
        // Clamped so that an unknown or out-of-range realm index still maps to an entry in the
        // table.
        int clamped = Mth.clamp(realmIndex, 0, GIFT_EXPECTATION_BY_REALM.size() - 1);
        return GIFT_EXPECTATION_BY_REALM.get(clamped);
    }private static String performSocialAction(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        CompoundTag relation = relationship(mob, player);
        SocialCheck check = socialCheck(mob, player, relation, action);
        long gameTime = mob.level().getGameTime();
        String key = action.name().toLowerCase(Locale.ROOT);
        // Succeeds when a roll of 0..99 falls below the clamped chance, so a chance of 95 succeeds
        // 95 times in 100.
        boolean success = mob.getRandom().nextInt(100) < check.chance();
        int count = relation.getInt(key + "Count") + 1;

        SocialOutcome outcome = socialOutcome(mob, player, relation, action, success, check, count);
        // Fatigue rises by one per action and is capped at 8, which limits the penalty to 8 * 7 =
        // 56.
        relation.putInt("SocialFatigue", Math.min(8, check.fatigue() + 1));
        relation.putLong("LastSocialTime", gameTime);
        relation.putString("LastSocialAction", key);
        relation.putInt("SocialRepeat", check.repeats());
        relation.putInt(key + "Count", count);
        // Fear and grudge stay within 0..100. The other four relationship values change through
        // applyRelationshipDelta.
        relation.putInt("Fear", Mth.clamp(relation.getInt("Fear") + outcome.fear(), 0, 100));
        relation.putInt("Grudge", Mth.clamp(relation.getInt("Grudge") + outcome.grudge(), 0, 100));
        applyRelationshipDelta(relation, outcome.friendship(), outcome.trust(), outcome.affection(), outcome.hatred());
        int hatred = relation.getInt("Hatred");

        // Repeated offenses set a refusal window of 1200 ticks from now: the third insult, or the
        // second threat.
        if ((action == SocialAction.INSULT && count >= 3) || (action == SocialAction.THREATEN && count >= 2)) relation.putLong("RefuseUntil", gameTime + 1200L);
        // Permanent enemy status is set here and is never cleared in this method.
        if ((action == SocialAction.INSULT && count >= 8) || (action == SocialAction.THREATEN && count >= 6) || hatred >= 100 || relation.getInt("Grudge") >= 90) relation.putBoolean("PermanentEnemy", true);
        // Saved before the offense spreads to allies, so this mob's own update is written first.
        saveRelationship(mob, player, relation);
        // Allies within 24 blocks lose 3 relationship points per insult and 5 per threat.
        if (action == SocialAction.INSULT || action == SocialAction.THREATEN) spreadSocialOffenseToAllies(mob, player, action == SocialAction.INSULT ? 3 : 5);
        // A permanent enemy keeps setting the retaliation flag on every later action, whatever the
        // outcome.
        if (outcome.retaliate() || relation.getBoolean("PermanentEnemy")) profile(mob).putBoolean("SocialRetaliation", true);
        return randomDialogue(mob, outcome.statusKey());
    }

    /**
     * Computes the success chance of a social action plus the fatigue and repeat counts that
     * performSocialAction stores back. The result is clamped to 5..95, so no action is ever
     * certain to succeed or fail.
     */
    private static SocialCheck socialCheck(PathfinderMob mob, ServerPlayer player, CompoundTag relation, SocialAction action) {
        // Clamped at zero so a LastSocialTime ahead of the current game time cannot yield a
        // negative delta.
        long delta = Math.max(0L, mob.level().getGameTime() - relation.getLong("LastSocialTime"));
        // A gap of 24000 ticks or more counts as a new day and resets both fatigue and the repeat
        // streak.
        boolean newDay = delta >= 24_000L;
        // Fatigue drops by one per 1200 ticks since the last action. For example, a stored fatigue
        // of 5 after 3000 ticks becomes 5 - 2 = 3.
        int fatigue = newDay ? 0 : Math.max(0, relation.getInt("SocialFatigue") - (int) (delta / 1_200L));
        String key = action.name().toLowerCase(Locale.ROOT);
        // The streak grows only when the same action is repeated within the same day. Any other
        // action restarts it at 0.
        int repeats = !newDay && key.equals(relation.getString("LastSocialAction")) ? relation.getInt("SocialRepeat") + 1 : 0;
        String personality = personality(mob, archetypeOf(mob));
        // Each fatigue point costs 7 and each repeat costs 9. For example, a praise at base 65
        // with fatigue 2 and one repeat drops to 65 - 14 - 9 = 42 before the other modifiers.
        int chance = action.baseChance() + personalitySocialModifier(personality, action)
                + relationshipSocialModifier(relation, action) + reputationSocialModifier(mob, player, action)
                + (action == SocialAction.THREATEN ? threatPowerModifier(mob, player) : 0)
                - fatigue * 7 - repeats * 9;
        return new SocialCheck(Mth.clamp(chance, 5, 95), fatigue, repeats);
    }


    private static int socialSuccessChance(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        return socialCheck(mob, player, relationship(mob, player), action).chance();
    }

    private static int reputationSocialModifier(PathfinderMob mob, ServerPlayer player, SocialAction action) {
        int reputation = playerReputation(player);
        return switch (action) {
            case PRAISE -> Mth.clamp(reputation / 8, -12, 12);
            case JOKE -> Mth.clamp(reputation / 12, -8, 8);
            case INSULT -> 0;
            case THREATEN -> {
                int selfReputation = profile(mob).getInt("Reputation");
                // A threat gains when the player's reputation exceeds the NPC's own. For example,
                // (60 - 20) / 4 = +10, with a cap of ±20.
                yield Mth.clamp((reputation - selfReputation) / 4, -20, 20);
            }
        };
    }

    private static int playerReputation(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int socialReputation = data.getInt("ImmortalCultivationNpcReputation");
        // The moral value is centred on 50, so a moral of 50 adds nothing to the reputation.
        int moralAxis = ModAttachments.getData(player).moral() - 50;
        return Mth.clamp(socialReputation + moralAxis, -100, 100);
    }

    private static void addPlayerReputation(ServerPlayer player, int amount) {
        CompoundTag data = player.getPersistentData();
        data.putInt(
                "ImmortalCultivationNpcReputation",
                Mth.clamp(data.getInt("ImmortalCultivationNpcReputation") + amount, -100, 100)
        );
    }

    /**
     * Adds 7 per stage difference, capped at ±35, to a relative power term capped at ±30. The
     * combined range is -65..65 before the overall 5..95 clamp.
     */
    private static int threatPowerModifier(PathfinderMob mob, ServerPlayer player) {
        int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        int npcRealm = CultivationLevels.getStageIndex(profile(mob).getString("Realm"));
        int realmModifier = Mth.clamp((playerRealm - npcRealm) * 7, -35, 35);
        double playerPower = player.getMaxHealth() + player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0 + player.getAttributeValue(Attributes.ARMOR) * 4.0;
        double npcPower = mob.getMaxHealth() + mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0 + mob.getAttributeValue(Attributes.ARMOR) * 4.0;
        // The difference is divided by the larger power, floored at 1, so the term does not depend
        // on absolute scale. For example, powers of 100 and 50 give 50 / 100 * 30 = +15.
        double scale = Math.max(1.0, Math.max(playerPower, npcPower));
        int powerModifier = Mth.clamp((int) Math.round((playerPower - npcPower) / scale * 30.0), -30, 30);
        return realmModifier + powerModifier;
    }

    private static int personalitySocialModifier(String personality, SocialAction action) {
        return switch (action) {
            case PRAISE -> switch (personality) {
                case "proud" -> 25;
                case "gentle" -> 12;
                case "scholarly" -> 6;
                case "aggressive" -> -12;
                case "cautious" -> -6;
                default -> 0;
            };
            case JOKE -> switch (personality) {
                case "wandering" -> 25;
                case "gentle" -> 12;
                case "aggressive" -> 5;
                case "scholarly" -> -15;
                case "cautious" -> -10;
                case "proud" -> -5;
                default -> 0;
            };
            case INSULT -> switch (personality) {
                case "proud" -> 30;
                case "aggressive" -> 22;
                case "gentle" -> 10;
                case "scholarly" -> 5;
                case "cautious" -> -10;
                case "wandering" -> -15;
                default -> 0;
            };
            case THREATEN -> switch (personality) {
                case "cautious" -> 28;
                case "gentle" -> 16;
                case "scholarly" -> 6;
                case "wandering" -> -10;
                case "proud" -> -25;
                case "aggressive" -> -30;
                default -> 0;
            };
        };
    }

    private static int relationshipSocialModifier(CompoundTag relation, SocialAction action) {
        int friendship = relation.getInt("Friendship");
        int trust = relation.getInt("Trust");
        int affection = relation.getInt("Affection");
        int hatred = relation.getInt("Hatred");
        return switch (action) {
            case PRAISE -> Mth.clamp((friendship + trust + affection - hatred) / 10, -20, 20);
            case JOKE -> Mth.clamp((friendship + trust + affection - hatred) / 10, -20, 20);
            // Insults land more easily on existing hatred, and strong feeling of either sign
            // counts through the absolute value of friendship.
            case INSULT -> Mth.clamp((hatred + Math.abs(friendship) / 2) / 7, -10, 20);
            case THREATEN -> Mth.clamp((hatred - trust) / 8, -20, 20);
        };
    }

    private static SocialOutcome socialOutcome(PathfinderMob mob, ServerPlayer player, CompoundTag relation,
            SocialAction action, boolean success, SocialCheck check, int count) {
        return switch (action) {
            case PRAISE -> success
                    ? new SocialOutcome(4, 2, 1, -1, 0, -1, false, "npc.status.praised")
                    : new SocialOutcome(-1, -1, 0, 1, 0, 1, false, "npc.status.praise_failed");
            case JOKE -> success
                    ? new SocialOutcome(4, 1, 1, -1, 0, -1, false, "npc.status.joke_success")
                    : new SocialOutcome(-2, -1, 0, 1, 0, 1, false, "npc.status.joke_failed");
            case INSULT -> insultOutcome(mob, relation, success, count);
            case THREATEN -> threatOutcome(mob, player, relation, success, check, count);
        };
    }

    private static SocialOutcome insultOutcome(PathfinderMob mob, CompoundTag relation, boolean success, int count) {
        String personality = personality(mob, archetypeOf(mob));
        int personalityAnger = switch (personality) {
            case "proud" -> 4;
            case "aggressive" -> 3;
            case "cautious", "wandering" -> -2;
            case "gentle", "scholarly" -> -1;
            default -> 0;
        };
        // Each 60 points of combined positive feeling adds 1 to the insult's severity. A net
        // negative total gives 0.
        int warmth = Math.max(0, (relation.getInt("Friendship") + relation.getInt("Trust") + relation.getInt("Affection")) / 60);
        if (!success) return new SocialOutcome(-2, -1, 0, 2, 0, 2, false, "npc.status.insult_ignored");
        // For example, a proud NPC with warmth 1 gains 7 + 4 + 1 = 12 hatred.
        int hatred = Mth.clamp(7 + personalityAnger + warmth, 4, 16);
        // Five insults always trigger retaliation. Proud and aggressive NPCs retaliate from the
        // third insult once hatred would reach 40.
        boolean retaliate = count >= 5 || (count >= 3 && ("proud".equals(personality) || "aggressive".equals(personality)) && relation.getInt("Hatred") + hatred >= 40);
        return new SocialOutcome(-Mth.clamp(6 + personalityAnger + warmth, 3, 15),
                -Mth.clamp(4 + personalityAnger + warmth, 2, 12), -Math.max(1, 2 + warmth),
                hatred, 0, Math.max(3, hatred / 2), retaliate,
                retaliate ? "npc.status.insult_retaliation" : "npc.status.insulted");
    }

    private static SocialOutcome threatOutcome(PathfinderMob mob, ServerPlayer player, CompoundTag relation,
            boolean success, SocialCheck check, int count) {
        if (success) {
            int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
            int npcRealm = CultivationLevels.getStageIndex(profile(mob).getString("Realm"));
            int baseFear = Mth.clamp(8 + Math.max(0, playerRealm - npcRealm) * 2 + check.repeats() * 2, 5, 30);
            // The NPC gives up an item only once accumulated fear reaches 20. The && order means
            // no item is taken below that level.
            boolean surrenderItem = relation.getInt("Fear") + baseFear >= 20 && surrenderOneItem(mob, player);
            return new SocialOutcome(-3, -8, -1, 5, baseFear, 3, false,
                    surrenderItem ? "npc.status.threatened_item" : "npc.status.threatened_cowed");
        }
        String personality = personality(mob, archetypeOf(mob));
        boolean retaliate = count >= 3 || (check.chance() <= 30 && ("proud".equals(personality) || "aggressive".equals(personality)));
        return new SocialOutcome(-8, -4, -2, 12, -3, 10 + check.repeats() * 2,
                retaliate, retaliate ? "npc.status.threat_retaliation" : "npc.status.threatened");
    }

    /**
     * Removes one item from the first non-empty stack and gives it to the player. The inventory is
     * written back before the item is handed over.
     */
    private static boolean surrenderOneItem(PathfinderMob mob, ServerPlayer player) {
        List<ItemStack> items = inventory(mob);
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ItemStack one = stack.copyWithCount(1);
            stack.shrink(1);
            // A stack emptied by the shrink is replaced with ItemStack.EMPTY before it is written
            // back.
            if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
            writeInventory(mob, profile(mob), items);
            giveToPlayer(player, one);
            return true;
        }
        return false;
    }

    private static void spreadSocialOffenseToAllies(PathfinderMob mob, ServerPlayer player, int amount) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        for (PathfinderMob ally : level.getEntitiesOfClass(PathfinderMob.class, mob.getBoundingBox().inflate(24.0),
                entity -> entity != mob && entity instanceof CultivationNpc && isSocialAlly(mob, entity))) {
            changeRelationship(ally, player, -amount, -Math.max(1, amount / 2), 0, Math.max(1, amount / 2));
        }
    }

    /**
     * Alliance is treated as symmetric. The final line retries with the arguments swapped so an
     * NPC in second position is still checked, and it recurses only when second is an NPC.
     */
    public static boolean areCombatAllies(LivingEntity first, LivingEntity second) {
        if (first == second || first.isAlliedTo(second) || second.isAlliedTo(first)) return true;
        if (UndeadControl.isOwnedByOwnerUuid(first, second.getUUID())
                || UndeadControl.isOwnedByOwnerUuid(second, first.getUUID())) return true;
        // The profile is ensured first so the bond keys and identity fields exist before they are
        // read.
        if (first instanceof PathfinderMob firstMob && first instanceof CultivationNpc) {
            ensure(firstMob, archetypeOf(firstMob));
            CompoundTag firstProfile = profile(firstMob);
            if (second instanceof Player human && (matchesPlayerBond(firstProfile, "DaoCompanionPlayer", human)
                    || matchesPlayerBond(firstProfile, "FollowingPlayer", human)
                    || matchesPlayerBond(firstProfile, "SectLeader", human))) return true;
            if (second instanceof PathfinderMob secondMob && second instanceof CultivationNpc) {
                ensure(secondMob, archetypeOf(secondMob));
                CompoundTag secondProfile = profile(secondMob);
                return isSocialAlly(firstMob, secondMob) || sameBond(firstProfile, secondProfile, "DaoCompanionPlayer")
                        || sameBond(firstProfile, secondProfile, "SectLeader");
            }
        }
        return second instanceof PathfinderMob && second instanceof CultivationNpc && areCombatAllies(second, first);
    }

    public static boolean canNpcProjectileHit(Entity projectileOwner, Entity target) {
        // A hit on a bone part is judged against the parent entity that owns it.
        target = ModelBonePartEntity.resolveParent(target);
        // Only projectiles owned by an NPC are filtered. Every other case is allowed here.
        if (!(projectileOwner instanceof CultivationNpc) || !(projectileOwner instanceof LivingEntity owner)
                || !(target instanceof LivingEntity candidate)) return true;
        return isCombatEnemy(owner, candidate);
    }

    public static void markNpcOwnedEffect(Entity effect, Entity owner) {
        if (effect == null || !(owner instanceof CultivationNpc)) return;
        effect.getPersistentData().putBoolean("ImmortalCultivationNpcOwnedAtLaunch", true);
    }

    /**
     * An effect launched by an NPC is orphaned once its owner is no longer a living NPC in the
     * same level. Effects that were never marked are never orphaned.
     */
    public static boolean isOrphanedNpcEffect(Entity effect, Entity owner) {
        if (effect == null || !effect.getPersistentData().getBoolean("ImmortalCultivationNpcOwnedAtLaunch")) return false;
        return !(owner instanceof CultivationNpc) || !(owner instanceof LivingEntity living)
                || !living.isAlive() || living.isRemoved() || living.level() != effect.level();
    }

    public static boolean canNpcEffectHit(Entity effect, Entity owner, Entity target) {
        if (isOrphanedNpcEffect(effect, owner)) return false;
        return canNpcProjectileHit(owner, target);
    }

    /**
     * Falls back to the owner of a projectile, so ranged damage is credited to the shooter.
     * Returns null when neither is living.
     */
    public static LivingEntity damageAttacker(DamageSource source) {
        if (source.getEntity() instanceof LivingEntity living) return living;
        return source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity living
                ? living : null;
    }

    public static boolean isNonCombatNpcDamage(DamageSource source, LivingEntity target) {
        LivingEntity attacker = damageAttacker(source);
        return attacker instanceof CultivationNpc && !isCombatEnemy(attacker, target);
    }

    public static boolean isCombatEnemy(LivingEntity attacker, LivingEntity target) {
        // Allies, the attacker itself and dead targets are never enemies. This check comes before
        // any of the NPC's target rules.
        if (attacker == target || !target.isAlive() || areCombatAllies(attacker, target)) return false;
        if (attacker instanceof PathfinderMob npc && attacker instanceof CultivationNpc) {
            LivingEntity npcTarget = npc.getTarget();
            if (target == npcTarget || target == npc.getLastHurtByMob() || isSparPair(attacker, target)) return true;
            // The allies of the NPC's current target are treated as enemies too.
            if (npcTarget != null && areCombatAllies(npcTarget, target)) return true;
            if (target instanceof Mob targetMob && (targetMob.getTarget() == attacker || targetMob.getLastHurtByMob() == attacker)) return true;
            return target instanceof ServerPlayer player && shouldAttackPlayer(npc, player);
        }
        return !attacker.isAlliedTo(target);
    }

    private static boolean matchesPlayerBond(CompoundTag profile, String key, Player player) {
        return profile.hasUUID(key) && profile.getUUID(key).equals(player.getUUID());
    }

    private static boolean sameBond(CompoundTag first, CompoundTag second, String key) {
        return first.hasUUID(key) && second.hasUUID(key) && first.getUUID(key).equals(second.getUUID(key));
    }

    private static boolean isSocialAlly(PathfinderMob first, PathfinderMob second) {
        ensure(second, archetypeOf(second));
        String firstIdentity = profile(first).getString("Identity");
        String secondIdentity = profile(second).getString("Identity");
        // NPCs are allies when they share a non-blank identity, or when their non-blank names
        // start with the same code point.
        if (!firstIdentity.isBlank() && firstIdentity.equals(secondIdentity)) return true;
        String firstName = profile(first).getString("Name");
        String secondName = profile(second).getString("Name");
        return !firstName.isBlank() && !secondName.isBlank()
                && firstName.codePointAt(0) == secondName.codePointAt(0);
    }

    private record SocialCheck(int chance, int fatigue, int repeats) {}
    private record SocialOutcome(int friendship, int trust, int affection, int hatred,
            int fear, int grudge, boolean retaliate, String statusKey) {}
}
