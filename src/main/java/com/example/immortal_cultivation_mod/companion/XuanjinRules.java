/*
 * Static tables and formulas for the companion: seven stage rows chosen by seal, unlock
 * thresholds, action cooldowns, aura and refusal values, element multipliers, absorption fractions
 * and the geometry of the roar cone. No state is held, so each method maps its inputs straight to
 * a number or flag.
 */
package com.example.immortal_cultivation_mod.companion;

import net.minecraft.world.phys.Vec3;

/** Companion balance rules and tables. */
public final class XuanjinRules {
   /**
    * 6000 ticks, which is five minutes at 20 ticks per second.
    */
   public static final int POSSESSION_TICKS = 20 * 60 * 5;
   public static final double CLAW_RANGE = 12;
   public static final double ROAR_RANGE = 32;
   public static final double ROAR_SPREAD = .5;
   public static final int ROAR_TRAVEL_TICKS = 32;
   public static final int ROAR_RINGS = 10;
   public static final int ROAR_RING_DELAY = 2;
   public static final int ROAR_FADE_TICKS = 6;
   /**
    * 32 + (10 - 1) * 2 + 6 = 56 ticks.
    */
   public static final int ROAR_EFFECT_TICKS = ROAR_TRAVEL_TICKS + (ROAR_RINGS - 1) * ROAR_RING_DELAY + ROAR_FADE_TICKS;
   public record Stage(int realmStage,float health,float attack,double armor,int energy,float scale){}
   public static final Stage[] STAGES={new Stage(3,120,20,8,100,.23f),new Stage(4,250,40,15,250,.32f),new Stage(6,700,100,30,500,.42f),new Stage(8,2500,300,60,1000,.53f),new Stage(9,4000,500,90,1600,.65f),new Stage(12,22000,1800,180,4000,.82f),new Stage(13,50000,4500,350,10000,1f)};
   private XuanjinRules(){}
   /**
    * Seals outside 0..6 are clamped, so -1 reads row 0 and 9 reads row 6, and the array index can
    * never go out of bounds.
    */
   public static Stage stage(int seal){return STAGES[Math.clamp(seal,0,6)];}
   public static int unlockTrust(int nextSeal){return switch(Math.clamp(nextSeal,1,6)){case 1->40;case 2->55;case 3->70;case 4->80;case 5->90;default->100;};}
   /**
    * Takes the energy of the stage below nextSeal after clamping it to 1..6: nextSeal 1 needs 100,
    * and nextSeal 6 or higher needs 4000.
    */
   public static int unlockEnergy(int nextSeal){return stage(Math.clamp(nextSeal,1,6)-1).energy();}
   /**
    * Stage energy divided by 100, with a floor of 1: seal 0 gives 1 and seal 6 gives 100.
    */
   public static int regeneration(int seal){return Math.max(1,stage(seal).energy()/100);}
   public static int cooldownTicks(String action){return switch(action){case"dash"->30;case"claw","eyes"->20*5;case"reach"->20;case"tails"->20*3;case"voice"->20*7+10;case"possess","vortex"->20*30;case"feed"->60*20;case"manifest"->20*15;case"devour"->20*7+10;default->0;};}
   /**
    * Whole seconds print as integers and others as floats: claw's 100 ticks gives "5" and voice's
    * 150 ticks gives "7.5".
    */
   public static String cooldownSeconds(String action){int ticks=cooldownTicks(action); return ticks%20==0?Integer.toString(ticks/20):Float.toString(ticks/20F);}  
   /**
    * Realm 6 and above gives 0 even with spirit. Realm 1 or lower, negatives included, falls
    * through to 0.4, and spirit adds 0.15, so realm 3 with spirit gives 0.40.
    */
   public static float auraDamage(int realm,boolean spirit){if(realm>=6)return 0;float base=realm==5?.05f:realm==4?.15f:realm==3?.25f:realm==2?.35f:.4f;return base+(spirit?.15f:0);}
   public static float auraSpeed(int realm){return realm==0||realm==1?.30f:realm==2?.25f:realm==3?.20f:realm==4?.10f:0f;}
   /**
    * Zero unless freedom is at least 70 and trust is below 70. Freedom 100 with trust 10 gives
    * 90/140 ≈ 0.64, while trust 0 would give 0.71 and is capped at 0.65.
    */
   public static float refusal(int trust,int freedom){if(freedom<70||trust>=70)return 0;return Math.min(.65f,(freedom-trust)/140f);}  
   public static boolean fullEnergy(boolean foundation,int energy){return foundation?energy>=7500:energy>=10000;}
   public static float resistance(String element){return switch(element){case"fire"->.7f;case"water","ice"->1.1f;case"metal"->.9f;case"earth","wind"->.85f;case"lightning"->.3f;case"light"->1.2f;case"dark"->.6f;case"soul"->.5f;case"poison","fall"->0f;default->1f;};}
   /**
    * Half the prevented amount, truncated and capped: 301 gives 150 and 5000 gives 2000.
    */
   public static int lightningEnergy(float prevented){return Math.min(2000,(int)(prevented*.5f));}
   /**
    * Against realm 6 and up, each kind is capped at 0.5, so a projectile drops from 0.8 to 0.5 and
    * lightning drops from 1 to 0.5.
    */
   public static float absorbFraction(String kind,int enemyRealm){float fraction=switch(kind){case"lightning"->1f;case"projectile"->.8f;case"aoe"->.6f;default->0f;};return enemyRealm>=6?Math.min(.5f,fraction):fraction;}
   public static double roarRadius(double travelledBlocks){
      double progress=Math.clamp(travelledBlocks,0,ROAR_RANGE)/ROAR_RANGE;
      // The radius grows linearly from 0.5 at the origin to 0.5 + 16 = 16.5 at 32 blocks, and 16
      // blocks gives 8.5.
      return .5+progress*ROAR_SPREAD*ROAR_RANGE;
   }
   public static boolean inRoarCone(Vec3 origin,Vec3 direction,Vec3 point,double padding){
      // Projects the offset onto the unit direction to get the distance along the axis. The rest
      // of the squared length is the squared sideways distance, floored at 0 against rounding. A
      // point 16 ahead and 8 aside has width² 64, against 8.5² = 72.25 with no padding, so it is
      // inside.
      Vec3 offset=point.subtract(origin); double travelled=offset.dot(direction.normalize());
      if(travelled<0||travelled>ROAR_RANGE)return false;
      double widthSq=Math.max(0,offset.lengthSqr()-travelled*travelled); double radius=roarRadius(travelled)+padding; return widthSq<=radius*radius;
   }
}
