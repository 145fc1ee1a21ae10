/*
 * Drives random fate encounters for survival players from a once-per-second tick. After a timed
 * check that only runs once the player has moved, it does one of three things: it forces a
 * reckoning when karma is high, it rolls a luck-weighted opportunity that places a herb, creature
 * or chest nearby, or it rolls a misfortune that wards, avoidance and a guard coin can stop. A
 * pending opportunity is kept as an "Encounter" compound in the player's fate data. It stays until
 * it expires, until the block at its position is opened or broken, or until the spawned fox is
 * fed. site() supplies positions for both outcomes.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateEncounters {
    /**
     * Order matters because opportunity() works by index: 1 is the herb, 2 and 3 are mobs, 4 is
     * the major kind, 5 holds a different chest treasure, and 4, 6 and 7 are guarded chests. The
     * chosen name also ends the chat translation key.
     */
    private static final String[] OPPORTUNITIES = {
            "lost_pouch", "rare_herb", "wounded_beast", "merchant",
            "inheritance", "ore_deposit", "ancient_corpse", "forgotten_ruins"
    };

    private FateEncounters() {}

    public static void tick(ServerPlayer player) {
        // Runs at most once every 20 ticks and only for living players outside spectator and
        // creative mode; everything below, marker particles included, follows that pace.
        if (player.isSpectator() || player.isCreative() || !player.isAlive() || player.tickCount % 20 != 0) return;
        CompoundTag fate = LuckSystem.data(player);
        long now = player.serverLevel().getGameTime();
        if (fate.contains("Encounter")) {
            CompoundTag encounter = fate.getCompound("Encounter");
            // An expired encounter is dropped silently; otherwise its marker shows only in the
            // same dimension, within 40 blocks and with the chunk loaded.
            if (now > encounter.getLong("Expires")) fate.remove("Encounter");
            else if (encounter.getString("Dimension").equals(player.level().dimension().location().toString())) {
                BlockPos p = BlockPos.of(encounter.getLong("Pos"));
                if (player.distanceToSqr(p.getX(), p.getY(), p.getZ()) < 40 * 40 && player.serverLevel().hasChunkAt(p)) {
                    player.serverLevel().sendParticles(ParticleTypes.END_ROD, p.getX() + 0.5, p.getY() + 1.3, p.getZ() + 0.5, 2, 0.2, 0.4, 0.2, 0.01);
                }
            }
        }
        // The first call only schedules a check 2400 ticks ahead, so a new player gets no roll at
        // once; later checks come every 2400 to 3599 ticks.
        if (!fate.contains("NextCheck")) { fate.putLong("NextCheck", now + 2400); return; }
        if (now < fate.getLong("NextCheck")) return;
        fate.putLong("NextCheck", now + 2400 + player.getRandom().nextInt(1200));
        BlockPos current = player.blockPosition();
        // Skip the check until the player has moved far enough from the last explored spot
        if (fate.contains("LastExplore") && current.distSqr(BlockPos.of(fate.getLong("LastExplore"))) < 32 * 32) {
            // LastExplore is left unchanged here, so staying within one 32-block radius keeps
            // skipping checks while NextCheck still advances.
            DebugEyeDiagnostics.note(player, "check_skipped", DebugEyeDiagnostics.explorationGate(player)); return;
        }
        fate.putLong("LastExplore", current.asLong());
        // A missing NextReckoning reads as 0, so the first reckoning comes as soon as karma
        // reaches 100. It costs 25 karma and waits 24000 ticks only when misfortune finds a site,
        // and either way this check rolls nothing else.
        if (LuckSystem.karma(player) >= 100 && now >= fate.getLong("NextReckoning")) {
            if (misfortune(player, 2)) { LuckSystem.addKarma(player, -25); fate.putLong("NextReckoning", now + 24000); }
            return;
        }
        int luck = LuckSystem.luck(player);
        double roll = player.getRandom().nextDouble();
        // Opportunities roll only while none is pending, and a hit ends the check whether or not a
        // site is found, so one check never gives both an opportunity and a misfortune.
        if (!fate.contains("Encounter") && DebugEyeDiagnostics.roll(player, "opportunity", LuckRules.opportunityChance(50),
                LuckRules.opportunityChance(luck), roll)) {
            opportunity(player); return;
        } else if (fate.contains("Encounter")) {
            DebugEyeDiagnostics.note(player, "pending_encounter");
        }
        // Severity draws fresh floats. At luck 8 the first draw gives severity 2 with 10% chance;
        // otherwise luck is also at most 25, so a second draw gives severity 1 with 25%, which is
        // 22.5% overall. Above luck 25 severity is always 0.
        int severity = luck <= 10 && player.getRandom().nextFloat() < .10F ? 2 : luck <= 25 && player.getRandom().nextFloat() < .25F ? 1 : 0;
        double base = LuckRules.misfortuneChance(luck);
        double guardedBase = FateTechniques.applyMisfortuneWard(player, base);
        // One badRoll feeds the ward diagnostic, the misfortune roll and the avoidance test, so
        // avoidance is judged on the same value that let the misfortune through.
        double badRoll = player.getRandom().nextDouble();
        if (FateTechniques.hasMisfortuneWard(player)) DebugEyeDiagnostics.roll(player, "misfortune_ward", base, guardedBase, badRoll);
        if (!DebugEyeDiagnostics.roll(player, "misfortune", LuckRules.misfortuneChance(50), guardedBase, badRoll))
            return;
        DebugEyeDiagnostics.note(player, "severity", severity);
        if (fate.getLong("AvoidUntil") > now) {
            DebugEyeDiagnostics.roll(player, "avoidance", guardedBase, LuckRules.avoidanceChance(guardedBase, severity), badRoll);
        }
        // While AvoidUntil lies ahead, a roll at or above the avoidance chance averts the
        // misfortune and shows a dark red dust ring instead.
        if (fate.getLong("AvoidUntil") > now && badRoll >= LuckRules.avoidanceChance(guardedBase, severity)) {
            FateTechniques.ring(player, new DustParticleOptions(new Vector3f(.5F,.04F,.04F),.6F),1,0); return;
        }
        // The guard coin is spent only for severity 1 or 2; a plain slowness misfortune never uses
        // it.
        if (severity > 0 && consumeCoin(player)) {
            DebugEyeDiagnostics.note(player, "coin_used"); return;
        }
        misfortune(player, severity);
    }

    private static boolean consumeCoin(ServerPlayer player) {
        // Only the first matching curio stack loses one item; with no curios inventory or no coin,
        // the misfortune goes ahead.
        var coin = CuriosApi.getCuriosInventory(player).flatMap(h -> h.findFirstCurio(ModItems.FORTUNE_GUARD_COIN.get()));
        if (coin.isEmpty()) return false;
        coin.get().stack().shrink(1);
        DaoGuidanceSystem.notice(player, "accessory_triggered", ModItems.FORTUNE_GUARD_COIN.get().getDescription());
        player.serverLevel().sendParticles(ParticleTypes.CRIT,player.getX(),player.getY()+1,player.getZ(),24,.4,.5,.4,.1);
        player.displayClientMessage(Component.translatable("luck.immortal_cultivation_mod.coin_breaks"), true);
        return true;
    }

    private static BlockPos site(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Tries up to 24 random columns in a 65 by 65 square centred on the player. It skips
        // columns closer than 16 by x plus z distance and columns in unloaded chunks, so no chunk
        // gets loaded here.
        for (int i = 0; i < 24; i++) {
            int x = player.getBlockX() + player.getRandom().nextInt(65) - 32;
            int z = player.getBlockZ() + player.getRandom().nextInt(65) - 32;
            if (Math.abs(x - player.getBlockX()) + Math.abs(z - player.getBlockZ()) < 16) continue;
            BlockPos column = new BlockPos(x, player.getBlockY(), z);
            if (!level.hasChunkAt(column)) continue;
            // Surface height ignoring leaves. The spot needs two empty blocks, no fluid below, a
            // sturdy top face under it, and a place inside the world border.
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (level.getWorldBorder().isWithinBounds(pos) && level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())
                    && level.getFluidState(pos.below()).isEmpty() && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return pos;
        }
        // Null means every attempt failed, and callers then give up for this check.
        return null;
    }

    private static void opportunity(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = site(player);
        if (pos == null) { DebugEyeDiagnostics.note(player, "site_failed"); return; }
        int kind = player.getRandom().nextInt(OPPORTUNITIES.length);
        // At luck 90 or more, a 12% draw makes the encounter major. That always turns it into the
        // inheritance chest, costing 15 luck and rewarding 5.
        boolean major = LuckSystem.luck(player) >= 90 && player.getRandom().nextFloat() < .12F;
        if (major) kind = 4;
        // For example, a plain forgotten_ruins (kind 7) costs 7 and rewards 2, while a plain
        // lost_pouch costs 3.
        int cost = major ? 15 : kind == 4 || kind == 7 ? 7 : 3;
        CompoundTag encounter = new CompoundTag();
        encounter.putLong("Pos", pos.asLong()); encounter.putString("Dimension", level.dimension().location().toString());
        encounter.putLong("Expires", level.getGameTime() + 24000); encounter.putString("Kind", OPPORTUNITIES[kind]);
        // The random key ties this encounter to its reward and to any spawned mob, so each
        // encounter gets its own rewardOnce id.
        encounter.putString("Key", UUID.randomUUID().toString()); encounter.putInt("Reward", major ? 5 : 2);
        // Each early return in these branches comes before the encounter is saved and luck is
        // charged, so a failed spawn costs the player nothing.
        if (kind == 1) {
            if (!ModBlocks.JIUYE_XIANLAN.get().defaultBlockState().canSurvive(level, pos)) {
                DebugEyeDiagnostics.note(player, "spawn_failed", "herb cannot survive here"); return;
            }
            level.setBlock(pos, ModBlocks.JIUYE_XIANLAN.get().defaultBlockState(), 3);
        } else if (kind == 2 || kind == 3) {
            Mob mob = kind == 2 ? EntityType.FOX.create(level) : EntityType.WANDERING_TRADER.create(level);
            if (mob == null) return;
            mob.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
            // The fox starts at a quarter of its health, which feeding it sweet berries in
            // helpBeast restores.
            if (kind == 2) mob.setHealth(mob.getMaxHealth() * .25F);
            // Owner and key go into the mob's own fate data so helpBeast can match the feeder and
            // reward this encounter.
            LuckSystem.data(mob).putUUID("EncounterOwner", player.getUUID());
            LuckSystem.data(mob).putString("EncounterKey", encounter.getString("Key"));
            if (!level.addFreshEntity(mob)) return;
        } else {
            if (!level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3) ||
                    !(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return;
            // Kind 5 always holds a kongming stone, even when major; other chests get the yaodan
            // when major and restriction insight otherwise.
            Item treasure = kind == 5 ? ModItems.KONGMING_STONE.get() : major ? ModItems.JINDAN_YAODAN.get() :
                    ModItems.RESTRICTION_INSIGHT.get();
            chest.setItem(13, new ItemStack(treasure));
            // Slot 9 also gets 8 to 24 spirit stones.
            chest.setItem(9, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(),
                    8 + player.getRandom().nextInt(17)));
            chest.setChanged();
            // Kinds 4, 6 and 7 spawn one persistent zombie guard, or three when major, each aimed
            // at the player and tagged icm_fate_guard.
            if (kind == 4 || kind == 6 || kind == 7) {
                for(int i=0;i<(major?3:1);i++){
                    var guard=EntityType.ZOMBIE.create(level);
                    if(guard!=null){
                        guard.moveTo(pos.getX()+.5,pos.getY(),pos.getZ()+.5,0,0);
                        guard.setPersistenceRequired();
                        guard.setItemSlot(EquipmentSlot.HEAD,new ItemStack(Items.IRON_HELMET));
                        guard.setTarget(player); guard.addTag("icm_fate_guard");
                        level.addFreshEntity(guard);
                    }
                }
            }
        }
        // Nothing is overwritten, since opportunities roll only when none is pending; from here
        // tick() shows the marker until expiry or resolve().
        LuckSystem.data(player).put("Encounter", encounter);
        LuckSystem.change(player, -cost);
        DebugEyeDiagnostics.note(player, "encounter_created", OPPORTUNITIES[kind], pos.toShortString(), cost);
        player.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.opportunity." + OPPORTUNITIES[kind]));
    }

    private static boolean misfortune(ServerPlayer player, int severity) {
        // Even a slowness misfortune needs a site. A null site returns false, so the reckoning in
        // tick() is neither charged nor rescheduled.
        BlockPos pos = site(player);
        if (pos == null) { DebugEyeDiagnostics.note(player, "site_failed"); return false; }
        // Severity 0 gives 100 ticks of level-one slowness. Severity 1 spawns one bow skeleton and
        // severity 2 spawns three, all at the site and aimed at the player.
        if (severity == 0) player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0));
        else for (int i = 0; i < (severity == 2 ? 3 : 1); i++) {
            var enemy = EntityType.SKELETON.create(player.serverLevel());
            if (enemy == null) continue;
            enemy.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
            enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            enemy.setTarget(player); player.serverLevel().addFreshEntity(enemy);
        }
        // The chat key ends in the severity number, 0, 1 or 2.
        player.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.misfortune." + severity));
        DebugEyeDiagnostics.note(player, "misfortune_created", severity, pos.toShortString());
        return true;
    }

    private static void resolve(ServerPlayer player, BlockPos pos) {
        CompoundTag tag = LuckSystem.data(player);
        // Only an exact match of stored position and dimension resolves. The reward goes through
        // rewardOnce under encounter_ plus the key, and the pending encounter is then cleared.
        if (!tag.contains("Encounter")) return;
        CompoundTag encounter = tag.getCompound("Encounter");
        if (encounter.getLong("Pos") != pos.asLong() || !encounter.getString("Dimension").equals(player.level().dimension().location().toString())) return;
        LuckSystem.rewardOnce(player, "encounter_" + encounter.getString("Key"), encounter.getInt("Reward"));
        tag.remove("Encounter");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void open(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player &&
                event.getLevel().getBlockEntity(event.getPos()) instanceof ChestBlockEntity)
            resolve(player, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Any block a server player breaks may resolve the encounter at that spot, such as a
        // harvested herb. Breaking a block in the fate_sacred tag also costs 2 luck and adds 5
        // karma.
        if (event.getPlayer() instanceof ServerPlayer player) {
            resolve(player, event.getPos());
            TagKey<Block> sacred = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "fate_sacred"));
            if (event.getState().is(sacred)) { LuckSystem.change(player, -2); LuckSystem.addKarma(player, 5); }
        }
    }

    @SubscribeEvent
    public static void helpBeast(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Fox fox
                && event.getItemStack().is(Items.SWEET_BERRIES)) {
            CompoundTag tag = LuckSystem.data(fox);
            // Only the player recorded as the fox's owner counts. The fox is fully healed, one
            // berry is used outside creative mode, and 3 is rewarded via rewardOnce under beast_
            // plus the key. Then the fox's owner tag and the player's pending encounter are
            // removed.
            if (tag.hasUUID("EncounterOwner") && tag.getUUID("EncounterOwner").equals(player.getUUID())) {
                fox.heal(fox.getMaxHealth());
                if (!player.isCreative()) event.getItemStack().shrink(1);
                LuckSystem.rewardOnce(player, "beast_" + tag.getString("EncounterKey"), 3);
                tag.remove("EncounterOwner"); LuckSystem.data(player).remove("Encounter");
                // Cancelling with SUCCESS keeps the usual fox interaction from also running on
                // these berries.
                event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true);
            }
        }
    }
}
