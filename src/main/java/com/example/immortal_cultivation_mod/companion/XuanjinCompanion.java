/*
 * Keeps a per-player companion state as a compound tag inside the player's persistent data, and
 * gates all of it on carrying a seal item bound to that player and to the current bond id. Chat
 * subcommands of "xuanjin" all go through execute, which checks the seal, seal stage, cooldown,
 * energy and a random obedience roll. It then opens the menu, spawns or recalls the body entity,
 * applies possession attribute modifiers, or hands the action to the combat helper. The player
 * tick keeps the possession modifiers in line with the stored possession deadline. Once a second
 * it also regenerates energy and ends any expired vortex, manifest or recovery window. Clone and
 * logout handlers clear or recall any live body and possession so they do not outlast the player.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCompanion {
    /**
     * Name of the sub-tag under the player's persistent data; the clone handler copies it under
     * the same name to the respawned player.
     */
    public static final String KEY = "ImmortalXuanjinPassenger";
    private static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanjin_possession");
    /**
     * Each entry becomes a literal subcommand. Names with no explicit branch in execute and no
     * case in its switch (tails, vortex, swallow, return, refine, dash) fall to the default, so
     * they need seal stage 6.
     */
    public static final List<String> COMMANDS = List.of("status", "manifest", "recall", "eyes", "claw", "reach", "voice", "feed", "unlock", "devour", "tails", "vortex", "swallow", "return", "refine", "possess", "dash", "free", "free_confirm");
    private XuanjinCompanion() {}

    /**
     * Inserts an empty compound on first use and returns the stored one, so writes to the result
     * land in persistent data.
     */
    public static CompoundTag state(Player player) { CompoundTag data = player.getPersistentData(); if (!data.contains(KEY)) data.put(KEY, new CompoundTag()); return data.getCompound(KEY); }
    /**
     * A new random Bond id means seals bound to an earlier bond no longer pass isToken.
     */
    public static CompoundTag fresh() { CompoundTag s = new CompoundTag(); s.putUUID("Bond", UUID.randomUUID()); s.putInt("Trust", 20); s.putInt("Freedom", 0); s.putFloat("Health", 120); s.putInt("Energy", 100); return s; }
    /**
     * An absent or zero deadline reads as 0, so this is false until possess sets a future
     * deadline; a freed companion never counts as possessing.
     */
    public static boolean possessing(Player p) { return state(p).getLong("PossessUntil") > p.level().getGameTime() && !state(p).getBoolean("Freed"); }
    /**
     * A stack is a token only if it is the seal item, its custom data names this player as owner,
     * and its bond id equals the current Bond in state; a seal for another player or an older bond
     * fails.
     */
    public static boolean isToken(ItemStack stack, Player player) {
        if (!stack.is(ModItems.XUANJIN_SEAL.get())) return false;
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag s = state(player);
        return tag.hasUUID("XuanjinOwner") && tag.getUUID("XuanjinOwner").equals(player.getUUID()) && tag.hasUUID("XuanjinBond") && s.hasUUID("Bond") && tag.getUUID("XuanjinBond").equals(s.getUUID("Bond"));
    }
    /**
     * Scans the main inventory and the offhand only; armor slots are not checked.
     */
    public static boolean carrying(Player p) { for (ItemStack s : p.getInventory().items) if (isToken(s, p)) return true; for (ItemStack s : p.getInventory().offhand) if (isToken(s, p)) return true; return false; }

    /**
     * Returns true when the stack may be used as this player's seal. An already owned seal is
     * accepted unchanged only if it matches; a freed companion turns it into a lantern. An unowned
     * seal starts a new bond at cultivation stage index 3 or more, or rebinds to the existing
     * bond.
     */
    public static boolean bind(ServerPlayer p, ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.hasUUID("XuanjinOwner")) {
            if (!isToken(stack, p)) { tell(p, "foreign"); return false; }
            if (state(p).getBoolean("Freed")) { inert(p, stack); tell(p, "gone"); return false; }
            return true;
        }
        boolean existing = state(p).hasUUID("Bond");
        // Rebinding to the same Bond is refused while a matching seal is still carried, the
        // companion is freed, or possession or a manifest window is active.
        if (existing && (carrying(p) || state(p).getBoolean("Freed") || possessing(p) || state(p).getLong("ManifestUntil") > p.level().getGameTime())) { tell(p, "already_bound"); return false; }
        if (!existing && CultivationLevels.getStageIndex(ModAttachments.getData(p).cultivationLevel()) < 3) { tell(p, "first_realm"); return false; }
        // Writes the fresh state before the next line reads Bond, so a first binding has an id to
        // copy into the item.
        if (!existing) p.getPersistentData().put(KEY, fresh());
        tag.putUUID("XuanjinOwner", p.getUUID()); tag.putUUID("XuanjinBond", state(p).getUUID("Bond"));
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(tag)); tell(p, existing ? "rebound" : "lore.0"); return true;
    }

    /**
     * Consumes one seal and gives a lantern, dropping it at the player when the inventory is full.
     */
    private static void inert(ServerPlayer p, ItemStack stack) { stack.shrink(1); ItemStack lantern = new ItemStack(Items.LANTERN); if (!p.getInventory().add(lantern)) p.drop(lantern, false); }
    /**
     * Messages use the "xuanjin." translation prefix; when the interface does not take the message
     * it goes to the action bar.
     */
    public static void tell(ServerPlayer p, String key, Object... args) { Component message = Component.translatable("xuanjin." + key, args); if (!XuanjinInterface.feedback(p, message)) p.displayClientMessage(message, true); }
    public static void menu(ServerPlayer p) { XuanjinInterface.open(p); }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.literal("xuanjin").executes(c -> execute(c.getSource().getPlayerOrException(), "status"));
        // Each lambda captures its own loop string, so every literal runs its own command name.
        for (String c : COMMANDS) root.then(Commands.literal(c).executes(x -> execute(x.getSource().getPlayerOrException(), c)));
        event.getDispatcher().register(root);
    }

    /**
     * Searches every loaded level for the stored Body id and ignores a found entity that reports
     * isFree; returns null if the id is absent or not found.
     */
    public static XuanjinZhengEntity body(ServerPlayer p) { CompoundTag s = state(p); if (!s.hasUUID("Body")) return null; for (ServerLevel level : p.server.getAllLevels()) if (level.getEntity(s.getUUID("Body")) instanceof XuanjinZhengEntity beast && !beast.isFree()) return beast; return null; }
    /**
     * During possession the player is the acting body; otherwise the manifested entity, which may
     * be null.
     */
    public static LivingEntity actor(ServerPlayer p) { return possessing(p) ? p : body(p); }

    /**
     * Cooldowns are stored as absolute game-time deadlines under "Cooldown.<action>"; an absent
     * key reads 0, so a fresh action is ready.
     */
    public static boolean ready(CompoundTag s, String action, long now) { return s.getLong("Cooldown." + action) <= now; }
    public static void cooldown(CompoundTag s, String action, long now) { s.putLong("Cooldown." + action, now + XuanjinRules.cooldownTicks(action)); }
    /**
     * Leaves Energy untouched and returns false when it cannot cover the cost.
     */
    public static boolean spend(CompoundTag s, int cost) { if (s.getInt("Energy") < cost) return false; s.putInt("Energy", s.getInt("Energy") - cost); return true; }
    /**
     * Clamps to zero and the energy cap of the current seal stage.
     */
    public static void energy(CompoundTag s, int gain) { s.putInt("Energy", Math.clamp(s.getInt("Energy") + gain, 0, XuanjinRules.stage(s.getInt("Seal")).energy())); }
    /**
     * Freedom only grows here and stops at 100; recall is the only place that lowers it.
     */
    public static void release(CompoundTag s, int freedom) { s.putInt("Freedom", Math.min(100, s.getInt("Freedom") + freedom)); }

    /**
     * Returns 1 on success and 0 on refusal, used as the command result. Everything requires a
     * living, non-spectator player carrying a matching seal and an unfreed companion.
     */
    public static int execute(ServerPlayer p, String command) {
        if (!p.isAlive() || p.isSpectator() || !carrying(p) || state(p).getBoolean("Freed")) { tell(p, "need_lantern"); return 0; }
        CompoundTag s = state(p); long now = p.level().getGameTime(); int stage = s.getInt("Seal");
        if (command.equals("status")) { menu(p); return 1; }
        if (command.equals("recall")) { recall(p); return 1; }
        if (command.equals("feed")) return feed(p);
        if (command.equals("unlock")) return unlock(p);
        // Arms a 200-tick confirmation window, which free_confirm must fall inside.
        if (command.equals("free")) { if (stage < 6) { tell(p, "locked"); return 0; } s.putLong("FreeConfirmUntil", now + 200); menu(p); tell(p, "free_warning"); return 1; }
        if (command.equals("free_confirm")) {
            if (stage < 6 || s.getLong("FreeConfirmUntil") <= now) { tell(p, "confirm_expired"); return 0; }
            if (s.getLong("RecoverUntil") > now || s.getFloat("Health") <= 0) { tell(p, "recovering"); return 0; }
            // A stored body that cannot be found while its manifest window is still open blocks
            // freeing, so a second body is not spawned.
            if (s.hasUUID("Body") && body(p) == null && s.getLong("ManifestUntil") > now) { tell(p, "active"); return 0; }
            // With no live body an untimed one is spawned to receive the freedom.
            XuanjinZhengEntity beast = body(p); if (beast == null) { beast = spawn(p, false); if (beast == null) return 0; }
            // The freed entity gets a copy of the state; the player's own state is then marked
            // Freed, which stops the tick handler and every later command.
            endPossession(p); beast.free(s.copy()); s.putBoolean("Freed", true); s.remove("Body"); s.remove("FreeConfirmUntil");
            // Every matching seal in the main inventory and offhand is replaced in place by a
            // plain lantern.
            for (int i = 0; i < p.getInventory().items.size(); i++) if (isToken(p.getInventory().items.get(i), p)) p.getInventory().items.set(i, new ItemStack(Items.LANTERN));
            for (int i = 0; i < p.getInventory().offhand.size(); i++) if (isToken(p.getInventory().offhand.get(i), p)) p.getInventory().offhand.set(i, new ItemStack(Items.LANTERN));
            tell(p, "freed"); return 1;
        }
        if (command.equals("manifest")) {
            // Manifest is refused while on cooldown, possessing, or already manifested; obedience
            // is rolled only after these checks pass.
            if (!ready(s, command, now) || possessing(p) || s.getLong("ManifestUntil") > now) { tell(p, "active"); return 0; }
            if (s.getLong("RecoverUntil") > now || s.getFloat("Health") <= 0) { tell(p, "recovering"); return 0; }
            if (!obeys(p)) return 0; XuanjinZhengEntity beast = spawn(p, true); if (beast == null) return 0;
            // Freedom grows by 8 at seal stage 6 and by 2 below it.
            release(s, stage == 6 ? 8 : 2); cooldown(s, command, now); return 1;
        }
        if (command.equals("possess")) {
            if (stage < 6) { tell(p, "locked"); return 0; }
            if (possessing(p) || s.getLong("ManifestUntil") > now || !ready(s, command, now) || s.getLong("RecoverUntil") > now) { tell(p, "active"); return 0; }
            // The refusal roll comes before the 1000-energy charge, so a refusal costs no energy.
            if (!obeys(p)) return 0; if (!spend(s, 1000)) { tell(p, "energy_low"); return 0; }
            // The dimension is recorded so the tick handler can end possession when the player
            // changes dimension.
            s.putLong("PossessUntil", now + XuanjinRules.POSSESSION_TICKS); cooldown(s, command, now); release(s, 10); s.putString("PossessDimension", p.level().dimension().location().toString()); applyPossession(p); tell(p, "possessed"); return 1;
        }
        int needed = switch (command) { case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4; case "devour" -> 5; default -> 6; };
        if (stage < needed) { tell(p, "locked"); return 0; }
        // Remaining cooldown is rounded up to whole seconds with a floor of 1; for example 21
        // ticks left gives (21 + 19) / 20 = 2.
        if (!ready(s, command, now)) { tell(p, "cooldown", Math.max(1, (s.getLong("Cooldown." + command) - now + 19) / 20)); return 0; }
        if (!obeys(p)) return 0;
        if (command.equals("eyes")) { eyes(p); XuanjinVisuals.emit(p, XuanjinPayloads.EffectKind.SIGHT, 24); cooldown(s, command, now); release(s, 1); return 1; }
        if (command.equals("reach")) {
            // Uses the main-hand item on the block within 6 blocks the player looks at; the
            // cooldown and freedom gain apply only when that use consumed the action.
            if (p.pick(6, 0, false) instanceof BlockHitResult hit && p.level().mayInteract(p, hit.getBlockPos())) { InteractionResult result = p.gameMode.useItemOn(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit); if (result.consumesAction()) { XuanjinVisuals.emit(p, XuanjinPayloads.EffectKind.DASH, hit.getLocation(), 12); cooldown(s, command, now); release(s, 1); return 1; } }
            tell(p, "reach_failed"); return 0;
        }
        LivingEntity actor = actor(p);
        // Claw and voice fall back to the player when there is no body or possession; every other
        // action needs a manifested body.
        if (actor == null && (command.equals("claw") || command.equals("voice"))) actor = p;
        if (actor == null) { tell(p, "manifest_first"); return 0; }
        boolean done = XuanjinCombat.command(actor, s, command, p); if (done) release(s, 1); else tell(p, "unavailable"); return done ? 1 : 0;
    }

    /**
     * A failed random roll locks out further commands for 100 ticks, during which every command
     * that calls this is refused without a new roll.
     */
    private static boolean obeys(ServerPlayer p) {
        CompoundTag s = state(p); long now = p.level().getGameTime();
        if (s.getLong("RefusedUntil") > now) { tell(p, "refusal"); return false; }
        if (p.getRandom().nextFloat() < XuanjinRules.refusal(s.getInt("Trust"), s.getInt("Freedom"))) { s.putLong("RefusedUntil", now + 100); tell(p, "refusal"); return false; }
        return true;
    }

    private static int unlock(ServerPlayer p) {
        // Seal stages go up to 6; each call raises the stage by one.
        CompoundTag s = state(p); int next = s.getInt("Seal") + 1; if (next > 6) { tell(p, "all_seals"); return 0; }
        if (body(p) != null || possessing(p) || s.getLong("ManifestUntil") > p.level().getGameTime()) { tell(p, "recall_first"); return 0; }
        if (CultivationLevels.getStageIndex(ModAttachments.getData(p).cultivationLevel()) < XuanjinRules.stage(next).realmStage()) { tell(p, "realm_required", Component.translatable("xuanjin.realm." + next)); return 0; }
        // If trust is too low the energy is not spent, because spend is only reached when the
        // trust check passes.
        int trust = XuanjinRules.unlockTrust(next), cost = XuanjinRules.unlockEnergy(next); if (s.getInt("Trust") < trust || !spend(s, cost)) { tell(p, "unlock_cost", trust, cost); return 0; }
        // A new stage resets stored health to that stage's maximum.
        s.putInt("Seal", next); s.putFloat("Health", XuanjinRules.stage(next).health()); release(s, 12); tell(p, "lore." + next); menu(p); return 1;
    }

    private static int feed(ServerPlayer p) {
        CompoundTag s = state(p); long now = p.level().getGameTime(); if (!ready(s, "feed", now)) { tell(p, "cooldown", (s.getLong("Cooldown.feed") - now + 19) / 20); return 0; }
        // Qi cost is a tenth of the stage energy cap, at least 20; for example a cap of 500 costs
        // 50 qi and later grants 100 energy.
        ModAttachments.CultivationData data = ModAttachments.getData(p); int cost = Math.max(20, XuanjinRules.stage(s.getInt("Seal")).energy() / 10); if (data.qi() < cost) { tell(p, "feed_qi", cost); return 0; }
        ModAttachments.setData(p, data.withQi(data.qi() - cost)); ServerEvents.syncPlayerData(p); energy(s, cost * 2); s.putInt("Trust", Math.min(100, s.getInt("Trust") + 5));
        // Healing is 20% of stage maximum health, applied to a live body or else to the stored
        // value up to the maximum, and skipped during recovery.
        if (s.getLong("RecoverUntil") <= now) { float heal = XuanjinRules.stage(s.getInt("Seal")).health() * 0.2F; XuanjinZhengEntity b = body(p); if (b != null) b.heal(heal); else s.putFloat("Health", Math.min(XuanjinRules.stage(s.getInt("Seal")).health(), s.getFloat("Health") + heal)); } cooldown(s, "feed", now); tell(p, "fed"); return 1;
    }

    private static XuanjinZhengEntity spawn(ServerPlayer p, boolean timed) {
        // The body is bound to the player at the current seal stage before placement.
        CompoundTag s = state(p); XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().create(p.serverLevel()); if (beast == null) return null; beast.bind(p, s.getInt("Seal"));
        Vec3 facing = p.getLookAngle().multiply(1, 0, 1).normalize(); boolean found = false;
        // Try eight directions around the player, each at up to four heights, until the body fits.
        for (int turn = 0; turn < 8 && !found; turn++) { Vec3 offset = facing.yRot((float) (turn * Math.PI / 4)).scale(3 + beast.getBbWidth()); for (int dy = 0; dy <= 3; dy++) { beast.moveTo(p.getX() + offset.x, p.getY() + dy, p.getZ() + offset.z, p.getYRot(), 0); if (p.level().noCollision(beast) && p.level().getWorldBorder().isWithinBounds(beast.getBoundingBox())) { found = true; break; } } }
        // When no spot fits, nothing is added and the player is told there is no space.
        if (!found) { tell(p, "space"); return null; }
        // The body starts at stored health, at least 1. A timed manifest lasts 300 ticks; an
        // untimed one gets only a one-tick deadline.
        if (!p.serverLevel().addFreshEntity(beast)) return null; XuanjinVisuals.emit(beast, XuanjinPayloads.EffectKind.MANIFEST, 30); beast.setHealth(Math.max(1, s.getFloat("Health"))); s.putUUID("Body", beast.getUUID()); s.putLong("ManifestUntil", p.level().getGameTime() + (timed ? 300 : 1)); tell(p, "manifested"); return beast;
    }

    public static void recall(ServerPlayer p) {
        CompoundTag s = state(p); XuanjinZhengEntity beast = body(p);
        // The body's current health is saved back into state before it is discarded.
        boolean active = beast != null || possessing(p) || s.getLong("ManifestUntil") > p.level().getGameTime(); if (beast != null) { s.putFloat("Health", beast.getHealth()); beast.discard(); }
        // Clears body, manifest and possession together; Freedom drops by 1 only if something was
        // active.
        s.remove("Body"); s.putLong("ManifestUntil", 0); endPossession(p); if (active) s.putInt("Freedom", Math.max(0, s.getInt("Freedom") - 1)); tell(p, "recalled");
    }

    /**
     * Zeros the deadline, removes the shared modifier id from armor and speed, and clears combat
     * bonuses; the tick handler runs this every tick outside possession.
     */
    public static void endPossession(ServerPlayer p) { state(p).putLong("PossessUntil", 0); for (var attribute : List.of(Attributes.ARMOR, Attributes.MOVEMENT_SPEED)) { AttributeInstance value = p.getAttribute(attribute); if (value != null) value.removeModifier(POSSESSION); } XuanjinCombat.clearFullBonuses(p); }
    /**
     * Adds 350 armor and a 50% total speed multiplier. The hasModifier checks let the tick handler
     * reapply this every tick without stacking, and transient modifiers are not saved.
     */
    private static void applyPossession(ServerPlayer p) { AttributeInstance armor = p.getAttribute(Attributes.ARMOR), speed = p.getAttribute(Attributes.MOVEMENT_SPEED); if (armor != null && !armor.hasModifier(POSSESSION)) armor.addTransientModifier(new AttributeModifier(POSSESSION, 350, AttributeModifier.Operation.ADD_VALUE)); if (speed != null && !speed.hasModifier(POSSESSION)) speed.addTransientModifier(new AttributeModifier(POSSESSION, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }

    public static void eyes(ServerPlayer p) {
        // The box query is narrowed to a 24-block sphere by the next check (576 is 24 squared).
        int count = 0; for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(24), e -> XuanjinCombat.enemy(p, e))) {
            if (p.distanceToSqr(e) > 576) continue;
            // Every enemy found glows for 200 ticks, but only the first three are reported with
            // health, armor and harmful effect count.
            e.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.GLOWING, 200)); if (++count <= 3) tell(p, "weakness", e.getDisplayName(), (int) e.getHealth(), (int) e.getAttributeValue(Attributes.ARMOR), e.getActiveEffects().stream().filter(x -> !x.getEffect().value().isBeneficial()).count());
        }
        BlockPos origin = p.blockPosition(); int secrets = 0;
        // Scans a 17x9x17 block volume, skipping unloaded chunks; containers, magic centers and
        // block ids with the listed substrings count. Only the first eight are reported by
        // coordinates, but all get particles.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-8, -4, -8), origin.offset(8, 4, 8))) { if (!p.level().hasChunkAt(pos)) continue; BlockState block = p.level().getBlockState(pos); String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block.getBlock()).getPath(); if (p.level().getBlockEntity(pos) instanceof RandomizableContainerBlockEntity || p.level().getBlockEntity(pos) instanceof MagicCenterBlockEntity || id.contains("formation") || id.contains("restriction") || id.contains("trap") || id.contains("curse") || id.contains("tripwire") || id.contains("spawner")) { if (secrets++ < 8) tell(p, "trace", pos.getX(), pos.getY(), pos.getZ()); p.serverLevel().sendParticles(p, ParticleTypes.SOUL, true, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 3, 0.1, 0.1, 0.1, 0); } }
        tell(p, "sight", count, secrets); if (state(p).getInt("Freedom") >= 40) tell(p, "agenda");
    }

    /**
     * Possession is checked every tick; the remaining upkeep runs only on game times divisible by
     * 20.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !state(p).hasUUID("Bond")) return; CompoundTag s = state(p); long now = p.level().getGameTime();
        if (s.getBoolean("Freed")) return;
        if (possessing(p)) {
            // Possession ends if the player dies, stops carrying the seal, or leaves the recorded
            // dimension.
            if (!p.isAlive() || !carrying(p) || !p.level().dimension().location().toString().equals(s.getString("PossessDimension"))) endPossession(p);
            else { applyPossession(p); XuanjinCombat.tick(p, s); if (now % 4 == 0) p.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1, p.getZ(), 3, 0.4, 0.6, 0.4, 0); }
        } else endPossession(p);
        if (now % 20 != 0) return; regenerate(p);
        // A vortex deadline of 0 means none is pending.
        if (s.getLong("VortexUntil") > 0 && s.getLong("VortexUntil") <= now) XuanjinCombat.finishVortex(s);
        // A manifest ends at its deadline, on death, or when the seal is no longer carried.
        if (s.getLong("ManifestUntil") > 0 && (s.getLong("ManifestUntil") <= now || !p.isAlive() || !carrying(p))) recall(p);
        // Recovery ends with health restored to 25% of the stage maximum.
        if (s.getLong("RecoverUntil") > 0 && s.getLong("RecoverUntil") <= now) { s.remove("RecoverUntil"); s.putFloat("Health", XuanjinRules.stage(s.getInt("Seal")).health() * 0.25F); }
        // Advice is rescheduled every 2400 ticks while carrying, but only spoken at Freedom 35 or
        // more: advice at Trust 60 or more, otherwise the agenda line.
        if (carrying(p) && now >= s.getLong("AdviceAt")) { s.putLong("AdviceAt", now + 2400); if (s.getInt("Freedom") >= 35) tell(p, s.getInt("Trust") >= 60 ? "advice" : "agenda"); }
    }

    public static void regenerate(ServerPlayer p) {
        CompoundTag s = state(p); long now = p.level().getGameTime(); if (!p.isAlive() || p.isSpectator() || s.getBoolean("Freed") || !carrying(p)) return;
        // Grants at most once per 20 ticks; a stored time later than now, as after the clock moves
        // back, also triggers a grant and resets it.
        if (!s.contains("RegenAt") || now - s.getLong("RegenAt") >= 20 || now < s.getLong("RegenAt")) { s.putLong("RegenAt", now); energy(s, XuanjinRules.regeneration(s.getInt("Seal"))); }
    }

    /**
     * The respawned or returning player gets a copy of the state with body, manifest and
     * possession cleared, since those refer to the old entity.
     */
    @SubscribeEvent public static void clone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) { if (event.getOriginal().getPersistentData().contains(KEY)) { CompoundTag saved = event.getOriginal().getPersistentData().getCompound(KEY).copy(); saved.remove("Body"); saved.putLong("ManifestUntil", 0); saved.putLong("PossessUntil", 0); event.getEntity().getPersistentData().put(KEY, saved); } }
    /**
     * A bonded, unfreed companion is recalled on logout, saving body health and ending possession.
     */
    @SubscribeEvent public static void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p && state(p).hasUUID("Bond") && !state(p).getBoolean("Freed")) recall(p); }
}
