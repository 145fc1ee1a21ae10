/*
 * Client-side player animations for combat, driven by integer codes received for a player.
 * play(UUID, int) sends the two ritual codes to spell casts and the fuchen bind start/stop codes
 * to the binding tracker. Every other code goes to the private play overload, which picks a
 * weapon-skill, block, heavy-attack, punch or combo-slash animation for the main layer. Per-player
 * layers and flags live in PlayerCombatAnimations; the two static binding collections are shared
 * between play and tickBindingPoses. tickBindingPoses runs after each client tick once register()
 * has been called. It refreshes block poses and holds the binding pose while an owned plume is
 * rendered, plus a short grace period.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.FirstPersonModifier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SwordComboAnimations {
    /**
     * Combo slash animations, picked by floorMod of the slash index, so index 4 plays sword_2 (4
     * mod 3 = 1).
     */
    private static final ResourceLocation[] ANIMATION_IDS = new ResourceLocation[]{
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "sword_1"),
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "sword_2"),
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "sword_3")
    };
    /**
     * Punch animations, cycled the same way as the slashes when the main hand holds a fist weapon.
     */
    private static final ResourceLocation[] PUNCH_ANIMATION_IDS = new ResourceLocation[]{
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "punch_1"),
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "punch_2"),
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "punch_3")
    };
    private static final ResourceLocation SPEAR_HEAVY_THRUST_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "spear_heavy_thrust");
    private static final ResourceLocation WEAPON_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "weapon_block");
    private static final ResourceLocation DUAL_WEAPON_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "weapon_dual_block");
    private static final ResourceLocation FUCHEN_HEAVY_SPIN_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "fuchen_heavy_spin");
    private static final ResourceLocation FUCHEN_BIND_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "fuchen_bind");
    private static final ResourceLocation XIUJIAN_FIRE_RIGHT_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xiujian_fire_right");
    private static final ResourceLocation XIUJIAN_FIRE_LEFT_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xiujian_fire_left");
    private static final ResourceLocation WHIP_HEAVY_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "whip_heavy");
    private static final ResourceLocation GENERIC_SPELL_CAST_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "spell_cast");
    /**
     * Spell id to cast animation; several spells share one method animation. Ids not listed here
     * fall back to GENERIC_SPELL_CAST_ID in playSpellCast.
     */
    private static final Map<String, ResourceLocation> SPELL_CAST_IDS = Map.ofEntries(
            Map.entry("yangyan_futi", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "yangyan_futi_cast")),
            Map.entry("dari_zhen", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "dari_zhen_cast")),
            Map.entry("lieyang_bu", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "lieyang_bu_cast")),
            Map.entry("rilun", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "rilun_cast")),
            Map.entry("jiyang_yike", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "jiyang_yike_cast")),
            Map.entry("leixiao_guanyun", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "leixiao_guanyun_cast")),
            Map.entry("jiuxiao_fenglei_yu", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "jiuxiao_fenglei_yu_cast")),
            Map.entry("xuanyue_bi", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanyue_method_cast")),
            Map.entry("jinyan_shengfeng", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanyue_method_cast")),
            Map.entry("shansuo_zhenyu", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanyue_method_cast")),
            Map.entry("wanfeng_yuezang", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuanyue_method_cast")),
            Map.entry("dongliu_suo", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "hanlan_method_cast")),
            Map.entry("cangyuan_hongliu", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "hanlan_method_cast")),
            Map.entry("hanyuan_fengjie", ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "hanlan_method_cast"))
    );
    /**
     * Players held in the binding pose. play adds and removes them on start/stop codes, and
     * tickBindingPoses adds them when a plume is seen and drops them after the grace period.
     */
    private static final Set<UUID> BINDING_PLAYERS = new HashSet<>();
    /**
     * Consecutive ticks since an owned plume was last rendered. It is reset to 0 on a start code
     * or when a plume is seen, and the player is dropped once it passes 10.
     */
    private static final Map<UUID, Integer> BINDING_MISSING_TICKS = new HashMap<>();
    /**
     * Guards against registering the layer hook and the tick listener a second time.
     */
    private static boolean registered;

    private SwordComboAnimations() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Per-player layer setup is left to PlayerCombatAnimations.register through the animation
        // library's registration event.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register(PlayerCombatAnimations::register);
        // The Post phase listener drives block pose upkeep and binding grace on every client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tickBindingPoses());
    }

    // Non-negative indices are combo slashes; negative ones are special actions (casts, binding, blocking, heavy attacks).
    public static void play(UUID playerId, int slashIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there are no players to look up, so the code is dropped.
        if (minecraft.level == null) {
            return;
        }
        // Ritual codes are handled before the player lookup because playSpellCast does its own
        // lookup. The star ritual passes "spell_cast", which is not a key in SPELL_CAST_IDS, so it
        // resolves to the generic cast.
        if (slashIndex == HigherWeaponPayloads.THUNDER_RITUAL_ANIMATION || slashIndex == HigherWeaponPayloads.STAR_RITUAL_ANIMATION) {
            playSpellCast(playerId, slashIndex == HigherWeaponPayloads.THUNDER_RITUAL_ANIMATION ? "leixiao_guanyun" : "spell_cast");
            return;
        }
        Player player = minecraft.level.getPlayerByUUID(playerId);
        if (slashIndex == CombatPayloads.FUCHEN_BIND_ANIMATION_START) {
            // Tracking starts even if the player is not loaded yet; tickBindingPoses applies the
            // pose if the player appears within the grace period.
            BINDING_PLAYERS.add(playerId);
            BINDING_MISSING_TICKS.put(playerId, 0);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                ensureBindingPose(clientPlayer);
                // The fuchen weapon-skill animation is added only when a fuchen is in the main
                // hand.
                if (clientPlayer.getMainHandItem().getItem() instanceof FuchenItem) {
                    WeaponSkillAnimations.play(clientPlayer, WeaponUseAnimations.Type.FUCHEN);
                }
            }
            return;
        }
        // A stop code ends tracking at once, with no grace period. A plume still rendered next
        // tick would put the player back in the binding set.
        if (slashIndex == CombatPayloads.FUCHEN_BIND_ANIMATION_STOP) {
            BINDING_PLAYERS.remove(playerId);
            BINDING_MISSING_TICKS.remove(playerId);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                stopBindingPose(clientPlayer);
            }
            return;
        }
        // All remaining codes need a loaded client player.
        if (player instanceof AbstractClientPlayer clientPlayer) {
            play(clientPlayer, slashIndex);
        }
    }

    public static void playSpellCast(UUID playerId, String spellId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Player player = minecraft.level.getPlayerByUUID(playerId);
        if (player instanceof AbstractClientPlayer clientPlayer) {
            ModifierLayer<IAnimation> layer = getOrCreateLayer(clientPlayer);
            PlayerCombatAnimations.get(clientPlayer).beginAttack();
            // Higher weapons show both arms in first person while casting.
            if (clientPlayer.getMainHandItem().getItem() instanceof HigherWeaponItem) {
                setFirstPersonBlockMode(clientPlayer, true);
            }
            // A null id becomes an empty string, because maps built by Map.ofEntries throw on null
            // keys.
            ResourceLocation animationId = SPELL_CAST_IDS.getOrDefault(spellId == null ? "" : spellId, GENERIC_SPELL_CAST_ID);
            IPlayable animation = PlayerAnimationRegistry.getAnimation(animationId);
            // If the specific cast is not registered, the generic one is tried instead; if neither
            // exists, the layer keeps its current animation.
            if (animation == null && !GENERIC_SPELL_CAST_ID.equals(animationId)) {
                animation = PlayerAnimationRegistry.getAnimation(GENERIC_SPELL_CAST_ID);
            }
            if (animation != null) {
                layer.setAnimation(animation.playAnimation());
            }
        }
    }

    private static void play(AbstractClientPlayer player, int slashIndex) {
        ModifierLayer<IAnimation> layer = getOrCreateLayer(player);
        // Weapon-use codes take priority and play through WeaponSkillAnimations without touching
        // the main layer.
        WeaponUseAnimations.Type weaponUse = WeaponUseAnimations.fromPacket(slashIndex);
        if (weaponUse != null) {
            WeaponSkillAnimations.play(player, weaponUse);
            return;
        }
        if (slashIndex == CombatPayloads.WHIP_HEAVY_ANIMATION) {
            WeaponSkillAnimations.play(player, WeaponUseAnimations.Type.WHIP);
            return;
        }
        // Block stop only clears the block state; no other animation is set here.
        if (slashIndex == CombatPayloads.BLOCK_ANIMATION_STOP) {
            PlayerCombatAnimations.get(player).stopBlock();
            return;
        }
        if (slashIndex == CombatPayloads.BLOCK_ANIMATION_START) {
            // Any running weapon-skill animation is stopped before the block pose is applied.
            WeaponSkillAnimations.stop(player);
            applyBlockPose(player);
            return;
        }
        // First person resets to right arm only. The heavy two-handed specs below, left-hand fire
        // and fist weapons switch it back to both arms.
        PlayerCombatAnimations.get(player).beginAttack();
        setFirstPersonBlockMode(player, false);
        if (player.getMainHandItem().getItem() instanceof HigherWeaponItem weapon) {
            switch (weapon.spec) {
                case BLACK_IRON_GREATSWORD,
                     MOON_CRESCENT_HALBERD,
                     EARTHBREAKER_HAMMER -> setFirstPersonBlockMode(player, true);
                default -> {
                }
            }
        }
        ResourceLocation animationId;
        // Heavy and special codes are checked first. Any other index counts as a combo step and
        // cycles through the punch or slash arrays.
        if (slashIndex == CombatPayloads.SPEAR_HEAVY_THRUST_ANIMATION) {
            animationId = SPEAR_HEAVY_THRUST_ID;
        } else if (slashIndex == CombatPayloads.FUCHEN_HEAVY_SPIN_ANIMATION) {
            animationId = FUCHEN_HEAVY_SPIN_ID;
        } else if (slashIndex == CombatPayloads.XIUJIAN_FIRE_RIGHT_ANIMATION) {
            animationId = XIUJIAN_FIRE_RIGHT_ID;
        } else if (slashIndex == CombatPayloads.XIUJIAN_FIRE_LEFT_ANIMATION) {
            setFirstPersonBlockMode(player, true);
            animationId = XIUJIAN_FIRE_LEFT_ID;
        } else if (slashIndex == CombatPayloads.WHIP_HEAVY_ANIMATION) {
            animationId = WHIP_HEAVY_ID;
        } else if (QiInfusedWeapon.isFistWeapon(player.getMainHandItem())) {
            setFirstPersonBlockMode(player, true);
            // floorMod keeps negative indices in range, for example -1 gives 2, which is punch_3.
            animationId = PUNCH_ANIMATION_IDS[Math.floorMod(slashIndex, PUNCH_ANIMATION_IDS.length)];
        } else {
            animationId = ANIMATION_IDS[Math.floorMod(slashIndex, ANIMATION_IDS.length)];
        }
        IPlayable animation = PlayerAnimationRegistry.getAnimation(animationId);
        // If the animation id is not registered, the layer keeps whatever it was playing.
        if (animation != null) {
            layer.setAnimation(animation.playAnimation());
        }
    }

    public static void tickBindingPoses() {
        Minecraft minecraft = Minecraft.getInstance();
        // The layer registry is cleaned even when the level is null; tracked bindings are then
        // cleared, since no world remains to render plumes.
        PlayerCombatAnimations.clean(minecraft.level);
        if (minecraft.level == null) {
            BINDING_PLAYERS.clear();
            BINDING_MISSING_TICKS.clear();
            return;
        }
        // Dead players lose their block pose. A blocking player whose weapon count changed, or
        // whose block animation ended, gets the pose applied again. For example, a single-weapon
        // block (blockPose false) becomes a dual block once two weapons are held.
        for (AbstractClientPlayer player : PlayerCombatAnimations.players()) {
            CombatAnimationLayers state = PlayerCombatAnimations.get(player);
            if (!player.isAlive()) {
                state.stopBlock();
            } else if (state.blockPose != null && (state.blockPose != hasTwoWeapons(player) || !state.isActive())) {
                applyBlockPose(player);
            }
        }
        // Owners of plumes rendered this tick; used below to skip their grace countdown.
        Set<UUID> visibleBindings = new HashSet<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // Each rendered plume with a client-player owner resets that owner's counter and
            // re-asserts the pose, even if no start code arrived.
            if (entity instanceof FuchenBindingPlumeEntity plume && plume.getOwnerEntity() instanceof AbstractClientPlayer owner) {
                UUID ownerId = owner.getUUID();
                visibleBindings.add(ownerId);
                BINDING_PLAYERS.add(ownerId);
                BINDING_MISSING_TICKS.put(ownerId, 0);
                ensureBindingPose(owner);
            }
        }
        // Keep the pose for a short grace period after the plume disappears from view.
        for (UUID playerId : new HashSet<>(BINDING_PLAYERS)) {
            if (visibleBindings.contains(playerId)) {
                continue;
            }
            // merge counts up, starting at 1 when the player has no entry.
            int missingTicks = BINDING_MISSING_TICKS.merge(playerId, 1, Integer::sum);
            Player player = minecraft.level.getPlayerByUUID(playerId);
            // Missing counts 1 through 10 keep the pose; the 11th consecutive missing tick
            // releases it.
            if (missingTicks <= 10) {
                if (player instanceof AbstractClientPlayer clientPlayer) {
                    ensureBindingPose(clientPlayer);
                }
                continue;
            }
            // Removing here does not disturb the loop, which walks a copy of the set.
            BINDING_PLAYERS.remove(playerId);
            BINDING_MISSING_TICKS.remove(playerId);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                stopBindingPose(clientPlayer);
            }
        }
    }

    /**
     * Both hands must hold combat weapons and neither may be a fist weapon, so fist weapons in
     * both hands still count as a single-weapon block.
     */
    private static boolean hasTwoWeapons(AbstractClientPlayer player) {
        return CombatStateManager.isCombatWeapon(player.getMainHandItem())
                && CombatStateManager.isCombatWeapon(player.getOffhandItem())
                && !QiInfusedWeapon.isFistWeapon(player.getMainHandItem())
                && !QiInfusedWeapon.isFistWeapon(player.getOffhandItem());
    }

    private static void applyBlockPose(AbstractClientPlayer player) {
        boolean dual = hasTwoWeapons(player);
        // blockPose records single or dual. tickBindingPoses treats null as not blocking and
        // compares it against the current weapon count.
        PlayerCombatAnimations.get(player).blockPose = dual;
        ModifierLayer<IAnimation> layer = getOrCreateLayer(player);
        setFirstPersonBlockMode(player, true);
        IPlayable animation = PlayerAnimationRegistry.getAnimation(dual ? DUAL_WEAPON_BLOCK_ID : WEAPON_BLOCK_ID);
        if (animation != null) {
            layer.setAnimation(animation.playAnimation());
        }
    }

    public static boolean isDualBlocking(Player player) {
        // True only when blockPose is Boolean.TRUE; null and false both give false.
        return player instanceof AbstractClientPlayer clientPlayer && PlayerCombatAnimations.find(clientPlayer) != null && Boolean.TRUE.equals(PlayerCombatAnimations.find(clientPlayer).blockPose);
    }

    public static boolean isPlaying(Player player) {
        // Uses find, so a player without combat layers reports false.
        return player instanceof AbstractClientPlayer clientPlayer && PlayerCombatAnimations.find(clientPlayer) != null && PlayerCombatAnimations.find(clientPlayer).playing();
    }

    private static void ensureBindingPose(AbstractClientPlayer player) {
        ModifierLayer<IAnimation> layer = getOrCreateBindingLayer(player);
        IAnimation current = layer.getAnimation();
        // Skipping an already applied, still active pose keeps the per-tick calls from restarting
        // the animation. An ended animation is started again.
        if (PlayerCombatAnimations.get(player).bindingApplied && current != null && current.isActive()) {
            return;
        }
        IPlayable animation = PlayerAnimationRegistry.getAnimation(FUCHEN_BIND_ID);
        // If the animation is not registered, bindingApplied stays false, so later calls retry.
        if (animation == null) {
            return;
        }
        layer.setAnimation(animation.playAnimation());
        PlayerCombatAnimations.get(player).bindingApplied = true;
    }

    private static void stopBindingPose(AbstractClientPlayer player) {
        // find rather than get, so no layers are created for a player who never had any.
        CombatAnimationLayers state = PlayerCombatAnimations.find(player);
        if (state != null) {
            state.binding.setAnimation(null);
            state.bindingApplied = false;
        }
    }

    private static ModifierLayer<IAnimation> getOrCreateLayer(AbstractClientPlayer player) {
        // The main combat layer is the per-player state object itself.
        return PlayerCombatAnimations.get(player);
    }

    private static ModifierLayer<IAnimation> getOrCreateBindingLayer(AbstractClientPlayer player) {
        return PlayerCombatAnimations.get(player).binding;
    }

    private static void setFirstPersonBlockMode(AbstractClientPlayer player, boolean blocking) {
        // true enables both arms in first person; false shows only the right arm and held item.
        PlayerCombatAnimations.get(player).firstPerson.setCurrentFirstPersonConfig(blocking
                ? FirstPersonModifier.FirstPersonConfigEnum.ENABLE_BOTH_ARMS
                : FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
    }
}
