/*
 * Keeps a short list of particle bursts sent from the server and replays them on the client, frame
 * by frame. accept queues a burst for the current level, and the client tick draws each live burst
 * as particles and then ages it until its duration runs out. For roar bursts, draw adds no
 * particles; the level render pass hands them to XuanjinRoarRender with a sub-tick age instead.
 * The bursts list and the level it belongs to are shared state, and both are reset whenever the
 * client level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.XuanjinPayloads.Effect;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads.EffectKind;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class XuanjinEffects {
    /**
     * Dark grey dust used by point for every seventh point.
     */
    private static final DustParticleOptions ASH = new DustParticleOptions(new Vector3f(.13f,.12f,.15f),1.65f);
    /**
     * Bursts in arrival order, so removeFirst in accept drops the oldest.
     */
    private static final ArrayList<Burst> ACTIVE = new ArrayList<>();
    /**
     * Level the bursts in the list were queued for, used to spot a level change.
     */
    private static ClientLevel world;
    private static final class Burst { final Effect effect; int age; Burst(Effect effect){this.effect=effect;} }

    public static void accept(Effect effect) {
        ClientLevel current = Minecraft.getInstance().level;
        // Bursts for another dimension, or arriving with no level loaded, are dropped.
        if (current == null || !current.dimension().location().equals(effect.dimension())) return;
        if (world != current) { ACTIVE.clear(); world = current; }
        // Caps the list at 32 bursts by dropping the oldest first.
        if (ACTIVE.size() >= 32) ACTIVE.removeFirst();
        ACTIVE.add(new Burst(effect));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Clears bursts left over from a level the client has since left.
        if (client.level != world) { ACTIVE.clear(); world = client.level; }
        if (world == null || client.isPaused()) return;
        // Each burst is drawn at its current age and then aged. It is removed once its age reaches
        // the duration clamped to 1..120, so a duration of 0 still shows one tick.
        ACTIVE.removeIf(burst -> { draw(burst); return ++burst.age >= Math.clamp(burst.effect.duration(),1,120); });
    }

    // Every 7th point is an ash puff instead of a tinted spark; every 17th also adds a soul flame.
    private static void point(Vec3 p, boolean hot, int i) {
        Minecraft client = Minecraft.getInstance();
        Particle spark = client.particleEngine.createParticle(
                i % 7 == 0 ? ASH : ParticleTypes.END_ROD, p.x,p.y,p.z,0,.004,0);
        if (spark != null) {
            spark.setLifetime(i % 7 == 0 ? 12 : 8);
            if (i % 7 != 0) { spark.setColor(hot?1:.18f,hot?.35f:.9f,hot?.12f:.78f); spark.scale(.8f); }
        }
        if (i % 17 == 0) world.addParticle(ParticleTypes.SOUL_FIRE_FLAME, p.x,p.y,p.z,0,.012,0);
    }



    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Drawing is skipped during a shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || world == null
                || world != Minecraft.getInstance().level || ShaderPackCompatibility.isRenderingShadowPass()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // age is already advanced by the tick that drew this burst, so step back one before interpolating
        for (Burst burst : ACTIVE) if (burst.effect.kind() == EffectKind.ROAR)
            XuanjinRoarRender.render(burst.effect, Math.max(0, burst.age - 1) + partial, event);
    }

    private static void draw(Burst b) {
        // t is progress from 0 to 1 over the duration; for example, with a duration of 20, age 19
        // gives t = 1.
        Effect e=b.effect; double t=b.age/(double)Math.max(1,e.duration()-1);
        Vec3 start=e.origin(), end=e.target(); Entity actor=world.getEntity(e.actorId());
        // Vortex and devour start from the actor at 65% of its height when the actor is loaded.
        if (actor != null && (e.kind()==EffectKind.VORTEX || e.kind()==EffectKind.DEVOUR)) start=actor.position().add(0,actor.getBbHeight()*.65,0);
        Vec3 forward=end.subtract(start).normalize(); Vec3 side=forward.cross(new Vec3(0,1,0)).normalize();
        // When forward points straight up or down, the cross product is zero, so the X axis stands
        // in for side.
        if (side.lengthSqr()<.1) side=new Vec3(1,0,0); Vec3 up=side.cross(forward).normalize();
        switch (e.kind()) {
            // Eight points trail slightly ahead of t and wobble sideways. Adding the age to the
            // index shifts which points become ash or soul flame.
            case DASH -> { for(int i=0;i<8;i++){double u=Math.clamp(t+i*.025,0,1); point(start.lerp(end,u).add(side.scale(Math.sin(u*20)*.22)),false,i+b.age);} }
            case ROAR -> {}
            // Hits stop drawing after 65% of the duration. A claw's centre reaches the target at t
            // = 0.4; a bite stays at 65% of the way.
            case CLAW, BITE -> { if(t>.65) return; Vec3 c=start.lerp(end,e.kind()==EffectKind.CLAW?Math.min(1,t*2.5):.65);
                // Three parallel arcs 0.27 apart, each with five points, sweep across the hit
                // centre as t grows.
                for(int j=0;j<3;j++)for(int i=0;i<5;i++){double a=-1.2+(t+i*.018)*3.5; Vec3 p=c.add(side.scale(Math.sin(a)*1.15+(j-1)*.27)).add(up.scale(Math.cos(a)*.85-.3)); point(p,true,j*5+i+b.age);} }
            // Five arcs start 0.12 apart in progress, fan out sideways by (j-2)*0.65, and rise in
            // a hump that peaks halfway along.
            case TAILS -> { for(int j=0;j<5;j++){double u0=Math.clamp(t*1.7-j*.12,0,1); for(int i=0;i<4;i++){double u=Math.clamp(u0-i*.025,0,1); Vec3 p=start.lerp(end,u).add(side.scale(Math.sin(u*Math.PI)*(j-2)*.65)).add(0,Math.sin(u*Math.PI)*(1.1+j*.18),0); point(p,true,j*4+i+b.age);} } }
            case VORTEX, DEVOUR, REFINE -> { double r=e.kind()==EffectKind.VORTEX?2.6:1.6;
                // Three arms 120° apart spiral inward as u runs from 0 to 1, twice per duration,
                // drifting 0.7 forward.
                for(int arm=0;arm<3;arm++)for(int i=0;i<6;i++){double u=(t*2+i*.045)%1,a=u*Math.PI*5+arm*Math.PI*2/3+b.age*.12,rr=r*(1-u); Vec3 p=start.add(side.scale(Math.cos(a)*rr)).add(up.scale(Math.sin(a)*rr)).add(forward.scale(u*.7)); point(p,e.kind()==EffectKind.REFINE,arm*6+i+b.age);} }
            // A ring of 24 points, one every 15°, grows from radius 0.25 to 3.25, centred on the
            // target for RETURN and on the start otherwise. MANIFEST adds a second ring rising
            // from 1 below to 1 above.
            default -> { Vec3 c=e.kind()==EffectKind.RETURN?end:start; double radius=.25+t*3; for(int i=0;i<24;i++){double a=i*Math.PI/12+b.age*.045; Vec3 p=c.add(Math.cos(a)*radius,Math.sin(a*3+b.age*.2)*.12,Math.sin(a)*radius); point(p,e.kind()==EffectKind.RETURN,i+b.age); if(e.kind()==EffectKind.MANIFEST)point(p.add(0,t*2-1,0),false,i);} }
        }
    }
}
