/*
 * Starts, queries and stops weapon skill clips on a player's skill animation layer through Player
 * Animator. play looks the clip up under this mod's namespace and logs and returns if it is
 * missing. Otherwise it begins an attack on the player's layer set, clears the base animation,
 * mirrors the clip for left-handed players, chooses whether first person shows both arms or only
 * the right arm and item, and starts the clip. isPlaying and stop use find and treat a null result
 * as no animation.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import dev.kosmx.playerAnim.api.layered.modifier.FirstPersonModifier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public final class WeaponSkillAnimations {
  private WeaponSkillAnimations() {
  }

  public static void play(AbstractClientPlayer player, WeaponUseAnimations.Type type) {
    var clipId = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", type.clip);
    var clip = PlayerAnimationRegistry.getAnimation(clipId);
    if (clip == null) {
      LoggerFactory.getLogger(WeaponSkillAnimations.class)
          .warn("Missing Player Animator weapon skill clip: {}", clipId);
      return;
    }
    var layers = PlayerCombatAnimations.get(player);
    layers.beginAttack();
    layers.setAnimation(null);
    // Mirroring lets clips authored for the right hand play on the left for left-handed players.
    layers.skillMirror.setEnabled(player.getMainArm() == HumanoidArm.LEFT);
    layers.skillFirstPerson.setCurrentFirstPersonConfig(type.bothArms
        ? FirstPersonModifier.FirstPersonConfigEnum.ENABLE_BOTH_ARMS
        : FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
    layers.skill.setAnimation(clip.playAnimation());
  }

  public static boolean isPlaying(Player player) {
    if (!(player instanceof AbstractClientPlayer remote)) return false;
    var layers = PlayerCombatAnimations.find(remote);
    return layers != null && layers.skill.isActive();
  }

  public static void stop(AbstractClientPlayer player) {
    var layers = PlayerCombatAnimations.find(player);
    if (layers != null) layers.skill.setAnimation(null);
  }
}
