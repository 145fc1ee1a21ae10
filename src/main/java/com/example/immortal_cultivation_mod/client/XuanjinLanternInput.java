/*
 * Turns the attack key into a single cast request while the player holds the Xuanjin seal in the
 * main hand, and suppresses the normal attack and swing.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid="immortal_cultivation_mod",value=Dist.CLIENT)
public final class XuanjinLanternInput{
/**
 * Set on the first cast of a hold and cleared by tick.
 */
private static boolean attackHeld;
@SubscribeEvent public static void tick(ClientTickEvent.Pre event){Minecraft client=Minecraft.getInstance();
// Clears the latch once the key is released, a screen opens or the seal leaves the main hand.
if(client.player==null||client.screen!=null||!client.options.keyAttack.isDown()||!client.player.getMainHandItem().is(ModItems.XUANJIN_SEAL.get()))attackHeld=false;}
// Holding attack casts only once until the key is released.
@SubscribeEvent(priority=EventPriority.HIGH) public static void attack(InputEvent.InteractionKeyMappingTriggered event){Minecraft client=Minecraft.getInstance();
if(!event.isAttack()||client.screen!=null||client.player==null||client.player.isSpectator()||!client.player.getMainHandItem().is(ModItems.XUANJIN_SEAL.get()))return;
// The attack is cancelled even on repeat triggers, so holding the key never falls through to a
// normal hit.
event.setCanceled(true);event.setSwingHand(false);ThoughtInputGuard.handled(event);if(attackHeld)return;attackHeld=true;
PacketDistributor.sendToServer(new XuanjinPayloads.Cast());}}
