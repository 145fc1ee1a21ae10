/*
 * Builds one effect payload for an actor and sends it to each non-fake player in the actor's
 * server level within 96 blocks. A call on a client level does nothing.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server helper that sends effect payloads to nearby players. */
public final class XuanjinVisuals {
   public static void emit(LivingEntity actor, XuanjinPayloads.EffectKind kind, Vec3 target, int lifetime){
      if(!(actor.level() instanceof ServerLevel level))return;
      // Roars start at the eyes, and other kinds start at 65% of the actor's height above its
      // feet.
      Vec3 origin=kind==XuanjinPayloads.EffectKind.ROAR?actor.getEyePosition():actor.position().add(0,actor.getBbHeight()*.65,0);
      XuanjinPayloads.Effect payload=new XuanjinPayloads.Effect(level.dimension().location(),kind,actor.getId(),origin,target,lifetime);
      // Comparing squared distance against 96² = 9216 avoids a square root.
      for(ServerPlayer player:level.players())
         if(player.distanceToSqr(actor)<96*96&&!(player instanceof FakePlayer))PacketDistributor.sendToPlayer(player,payload);
   }
   public static void emit(LivingEntity actor,XuanjinPayloads.EffectKind kind,int lifetime){
      // Without an explicit target, aims along the look vector: 32 blocks ahead for a roar, the
      // same length as the roar range, and 3 blocks otherwise.
      emit(actor,kind,actor.getEyePosition().add(actor.getLookAngle().scale(kind==XuanjinPayloads.EffectKind.ROAR?32:3)),lifetime);
   }
}
