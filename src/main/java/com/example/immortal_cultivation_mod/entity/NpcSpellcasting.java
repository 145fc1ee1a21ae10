/*
 * Decides whether an NPC may cast a spell, pays its qi, runs it, and steers NPC flight each tick.
 * The immutable PROFILES table, keyed by normalized spell id, gives each supported spell a role, a
 * distance window, a line-of-sight flag and area and speed flags. The list queries, windup times
 * and range checks are all read from this table. In cast, the id is normalized and canCast checks
 * caster state, spell knowledge, realm, qi, the target and per-spell conditions; then qi is spent,
 * execute dispatches the spell, a ribbon payload is sent on success, and the qi is refunded on
 * failure. The two flight tick methods set the caster's velocity toward a destination.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.ChangqingTechniques;
import com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.ElementalTechniques;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.WindStep;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;
import com.example.immortal_cultivation_mod.spell.XuanyueTechniques;
import com.example.immortal_cultivation_mod.spell.YufengJue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class NpcSpellcasting {
  private static final int LIGHT_BEAM_SHOT_COST = 30;
  /**
   * Flat qi price checked and spent by releaseLingbeng, which bypasses qiCost and its multipliers.
   */
  private static final int LINGBENG_RELEASE_COST = 85;
  /**
   * Built once at class load. Map.copyOf gives an immutable map with unspecified iteration order,
   * so the id lists below do not follow the insertion order of createProfiles.
   */
  private static final Map<String, SpellProfile> PROFILES = createProfiles();
  /**
   * Upper bound on the velocity magnitude, per tick, that tickCreativeFlight asks for.
   */
  public static final double CREATIVE_FLIGHT_SPEED = 1.62D;

  private NpcSpellcasting() {}

  public static List<String> movementSpellIds() {
    return PROFILES.entrySet().stream()
        .filter(entry -> entry.getValue().role() == Role.MOVEMENT)
        .map(Map.Entry::getKey)
        .toList();
  }

  /**
   * CONTROL spells count as attacks here, matching isAttackSpell and the target checks in canCast.
   */
  public static List<String> attackSpellIds() {
    return PROFILES.entrySet().stream()
        .filter(entry -> entry.getValue().role() == Role.ATTACK || entry.getValue().role() == Role.CONTROL)
        .map(Map.Entry::getKey)
        .toList();
  }

  /**
   * DEFENSE and RECOVERY spells such as cleanse, dielang_shield or qi_gathering appear in none of
   * the three id lists.
   */
  public static List<String> healingSpellIds() {
    return PROFILES.entrySet().stream()
        .filter(entry -> entry.getValue().role() == Role.HEAL)
        .map(Map.Entry::getKey)
        .toList();
  }

  /**
   * Returns null for any id without a profile. The id is normalized first, so every key in
   * PROFILES must already be in normalized form.
   */
  public static SpellProfile profile(String spellId) {
    return PROFILES.get(ModSpells.normalizeId(spellId));
  }

  /**
   * Checks are ordered: unknown id gives 8, movement 5, fast 4, then area 10 or 7. Movement and
   * self profiles are all marked fast, so the movement check must come first to give them 5.
   * Example: fireball is area and not fast, giving 10; lingbeng is both area and fast, and fast
   * wins with 4; every heal gets 4.
   */
  public static int windupTicks(String spellId) {
    SpellProfile profile = profile(spellId);
    if (profile == null) {
      return 8;
    }
    if (profile.role() == Role.MOVEMENT) {
      return 5;
    }
    if (profile.fast()) {
      return 4;
    }
    return profile.area() ? 10 : 7;
  }

  public static boolean isAttackSpell(String spellId) {
    SpellProfile profile = profile(spellId);
    return profile != null && (profile.role() == Role.ATTACK || profile.role() == Role.CONTROL);
  }

  public static boolean isNpcSupportedSpell(String spellId) {
    return PROFILES.containsKey(ModSpells.normalizeId(spellId));
  }

  /**
   * Distance is in blocks, as in canCast, where it is the square root of distanceToSqr.
   */
  public static boolean canAttackAtDistance(String spellId, double distance) {
    SpellProfile profile = profile(spellId);
    return profile != null && isAttackSpell(spellId) && profile.inRange(distance);
  }

  /**
   * Integer.MAX_VALUE marks an unknown spell so that canCast's qi check rejects it.
   * light_beam_attack adds a flat 180 and addExact throws on int overflow. It and dielang_shield
   * return before the element multipliers and the seal surcharge are applied.
   */
  public static int qiCost(PathfinderMob caster, String spellId) {
    String normalized = ModSpells.normalizeId(spellId);
    ModSpells.SpellDef spell = ModSpells.get(normalized);
    if (spell == null) {
      return Integer.MAX_VALUE;
    }
    if ("light_beam_attack".equals(normalized)) {
      return Math.addExact(spell.qiCost(), 180);
    }
    if ("dielang_shield".equals(normalized)) {
      return DielangShield.nextCost(caster);
    }
    // Negative costs are clamped to 0, and a zero-cost spell stays free under every multiplier
    // below.
    int baseCost = Math.max(0, spell.qiCost());
    float multiplier = 1.0F;
    if (XuanyueSuifengJue.hasMethod(caster)
        && XuanyueSuifengJue.isGroundConnected(caster)
        && SpiritRoots.elementMatches(spell.element(), "土")) {
      multiplier *= 0.9F;
    }
    if (HanlanNingyuanJing.hasMethod(caster) && SpiritRoots.elementMatches(spell.element(), "冰")) {
      multiplier *= HanlanTechniques.qiCostMultiplier(caster);
    }
    // Any positive base costs at least 1 after rounding. Example: base 50 with the 0.9 discount
    // rounds to 45; base 1 with 0.9 gives round(0.9) = 1.
    int cost = baseCost <= 0 ? 0 : Math.max(1, Math.round(baseCost * multiplier));
    // The seal surcharge rounds up. Example: 45 becomes ceil(58.5) = 59.
    if (cost > 0 && caster.hasEffect(ModEffects.SPIRIT_SEAL)) {
      cost = Mth.ceil(cost * 1.3D);
    }
    return cost;
  }

  /**
   * Runs every check without side effects, and cast relies on it before spending qi. Any
   * client-side call returns false, so NPC casting runs only on the server. DAZE, DINGSHEN, FROZEN
   * and FROZEN_QI each block every spell.
   */
  public static boolean canCast(PathfinderMob caster, LivingEntity target, String spellId) {
    if (caster.level().isClientSide
        || !caster.isAlive()
        || caster.hasEffect(ModEffects.DAZE)
        || caster.hasEffect(ModEffects.DINGSHEN)
        || caster.hasEffect(ModEffects.FROZEN)
        || caster.hasEffect(ModEffects.FROZEN_QI)) {
      return false;
    }

    String normalized = ModSpells.normalizeId(spellId);
    SpellProfile profile = PROFILES.get(normalized);
    ModSpells.SpellDef spell = ModSpells.get(normalized);
    // A spell needs an NPC profile, a spell definition, knowledge by the caster's archetype and a
    // realm meeting its requirement. Entities that are not CultivationNpc are checked under the
    // fanren archetype.
    if (profile == null
        || spell == null
        || !NpcProfile.knowsSpell(caster, archetype(caster), normalized)
        || !ModSpells.meetsRequirement(NpcProfile.realm(caster, archetype(caster)), spell)) {
      return false;
    }
    // Together with the qi_gathering check further down, no spell passes at all while QI_GATHERING
    // is active.
    if (caster.hasEffect(ModEffects.QI_GATHERING) && !"qi_gathering".equals(normalized)) {
      return false;
    }

    int cost = qiCost(caster, normalized);
    if (cost == Integer.MAX_VALUE || NpcProfile.qi(caster, archetype(caster)) < cost) {
      return false;
    }

    // Only ATTACK and CONTROL need a living target in the same level and inside the profile's
    // distance window. Self roles skip this, so target may be null for them.
    if (profile.role() == Role.ATTACK || profile.role() == Role.CONTROL) {
      if (target == null
          || !target.isAlive()
          || target.level() != caster.level()) {
        return false;
      }
      double distance = Math.sqrt(caster.distanceToSqr(target));
      if (!profile.inRange(distance)
          || (profile.requiresLineOfSight() && !caster.hasLineOfSight(target))) {
        return false;
      }
    }

    if ("regeneration".equals(normalized)) {
      return caster.getHealth() < caster.getMaxHealth();
    }
    // Healing techniques return their own verdict here, so the method-ownership checks below never
    // apply to them.
    if (HealingTechniques.isTechnique(normalized)) {
      return HealingTechniques.canCast(caster, target, normalized);
    }
    // Technique families require the caster to hold their cultivation method; without it the spell
    // is refused, even if it is known and paid for.
    if (XuanyueTechniques.isTechnique(normalized) && !XuanyueSuifengJue.hasMethod(caster)) {
      return false;
    }
    if (HanlanTechniques.isTechnique(normalized) && !HanlanNingyuanJing.hasMethod(caster)) {
      return false;
    }
    if (ChangqingTechniques.isTechnique(normalized) && !ChangqingJue.hasMethod(caster)) {
      return false;
    }
    // Cleanse is only worth casting when at least one active effect is in the HARMFUL category.
    if ("cleanse".equals(normalized)) {
      return caster.getActiveEffects().stream()
          .anyMatch(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
    }
    if ("qi_gathering".equals(normalized)) {
      return !caster.hasEffect(ModEffects.QI_GATHERING);
    }
    if ("dingshen".equals(normalized)) {
      return DingshenProjectileEntity.canBind(caster, target);
    }
    // Movement spells are refused while their effect is still active. yufeng_jue also needs
    // YufengJue.hasFlightSupport.
    if ("wind_step".equals(normalized)) {
      return caster.getEffect(ModEffects.WIND_STEP) == null;
    }
    if ("yufeng_jue".equals(normalized)) {
      return caster.getEffect(ModEffects.YUFENG_JUE) == null && YufengJue.hasFlightSupport(caster);
    }
    return true;
  }

  /**
   * The cost is computed again after canCast, with the same inputs it used, so the amount spent
   * matches the amount checked. A failed spendQi aborts the cast before anything runs.
   */
  public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
    String normalized = ModSpells.normalizeId(spellId);
    if (!canCast(caster, target, normalized)) {
      return false;
    }
    int cost = qiCost(caster, normalized);
    if (cost > 0 && !NpcProfile.spendQi(caster, archetype(caster), cost)) {
      return false;
    }
    // With no target, the caster looks at itself, which leaves the cast direction to the caster's
    // own position.
    caster.lookAt(target == null ? caster : target, 45.0F, 45.0F);
    // The position is captured before execute, so the ribbon starts where the caster stood even if
    // the spell moves it.
    Vec3 ribbonCastOrigin = caster.position();
    boolean succeeded = execute(caster, target, normalized);
    if (succeeded) {
      SpellRibbonPayload.cast(caster, normalized, ribbonCastOrigin);
    }
    // When execute reports failure, the exact qi paid is refunded, so a failed cast costs nothing.
    // Zero-cost spells spent nothing and skip the refund.
    if (!succeeded && cost > 0) {
      NpcProfile.restoreQi(caster, archetype(caster), cost);
    }
    return succeeded;
  }

  /**
   * Needs the LINGBENG effect, which the lingbeng spell applies, plus 85 qi and line of sight. No
   * distance window is checked here. Qi is spent before the release and refunded if
   * CultivatorSpellExecution reports failure.
   */
  public static boolean releaseLingbeng(PathfinderMob caster, LivingEntity target) {
    if (target == null
        || !target.isAlive()
        || !caster.hasEffect(ModEffects.LINGBENG)
        || NpcProfile.qi(caster, archetype(caster)) < LINGBENG_RELEASE_COST
        || !caster.hasLineOfSight(target)) {
      return false;
    }
    if (!NpcProfile.spendQi(caster, archetype(caster), LINGBENG_RELEASE_COST)) {
      return false;
    }
    boolean released = CultivatorSpellExecution.releaseLingbeng(caster, target.position());
    if (!released) {
      NpcProfile.restoreQi(caster, archetype(caster), LINGBENG_RELEASE_COST);
    }
    return released;
  }

  public static boolean hasMovementEffect(PathfinderMob caster) {
    return caster.hasEffect(ModEffects.WIND_STEP) || caster.hasEffect(ModEffects.YUFENG_JUE);
  }

  public static boolean hasFlightEffect(PathfinderMob caster) {
    return caster.hasEffect(ModEffects.YUFENG_JUE);
  }

  /**
   * Either flight source is enough, but NpcFlight.canSustain must also agree.
   */
  public static boolean canFly(PathfinderMob caster) {
    return (hasCreativeFlight(caster) || hasFlightEffect(caster)) && NpcFlight.canSustain(caster);
  }

  /**
   * Only CultivationNpc entities at realm index 3 or higher qualify; every other PathfinderMob
   * gets false.
   */
  public static boolean hasCreativeFlight(PathfinderMob caster) {
    return caster instanceof CultivationNpc
        && CultivationLevels.getRealmIndex(NpcProfile.realm(caster, archetype(caster))) >= 3;
  }

  /**
   * Gravity is switched off and fall distance reset on every tick, so the flying NPC takes no fall
   * damage when it lands. The desired speed is min(1.62, distance × 0.2) along the line to the
   * destination. Example: 20 blocks away gives 1.62, 5 blocks gives 1.0, so the NPC slows as it
   * closes in. Below 0.025 blocks, or with a null destination, it aims for zero velocity and
   * hovers.
   */
  public static void tickCreativeFlight(PathfinderMob caster, Vec3 destination) {
    caster.setNoGravity(true);
    caster.resetFallDistance();
    Vec3 current = caster.getDeltaMovement();
    Vec3 delta = destination == null ? Vec3.ZERO : destination.subtract(caster.position());
    double distance = delta.length();
    Vec3 desired = distance < 0.025D
        ? Vec3.ZERO
        : delta.scale(Math.min(CREATIVE_FLIGHT_SPEED, distance * 0.2D) / distance);
    // It approaches a slower target velocity faster (0.22) than a faster one (0.18), so braking is
    // quicker than speeding up.
    double acceleration = desired.lengthSqr() < current.lengthSqr() ? 0.22D : 0.18D;
    caster.setDeltaMovement(NpcFlight.approachVelocity(current, desired, acceleration));
  }

  /**
   * Unlike creative flight, gravity is not touched here, and a null destination hands control to
   * NpcFlight.brake. Horizontal speed is min(flightSpeed, distance × 0.15). Example: with
   * flightSpeed 0.5 and 2 blocks left, it aims for 0.3.
   */
  public static void tickYufengFlight(PathfinderMob caster, Vec3 destination, double flightSpeed) {
    Vec3 current = caster.getDeltaMovement();
    if (destination == null) {
      NpcFlight.brake(caster);
      return;
    }
    Vec3 horizontal = destination.subtract(caster.position());
    horizontal = new Vec3(horizontal.x, 0.0D, horizontal.z);
    double horizontalDistance = Math.sqrt(horizontal.lengthSqr());
    Vec3 desiredHorizontal = horizontalDistance < 0.001D
        ? Vec3.ZERO
        : horizontal.normalize().scale(Math.min(flightSpeed, horizontalDistance * 0.15D));

    // Climb rate is 0.08 per block of height difference, capped at ±0.18. Example: 5 blocks above
    // gives 0.4, clamped to 0.18. A horizontal collision forces at least 0.14 upward, so the NPC
    // rises over the obstacle.
    double desiredY = Mth.clamp((destination.y - caster.getY()) * 0.08D, -0.18D, 0.18D);
    if (caster.horizontalCollision) {
      desiredY = Math.max(desiredY, 0.14D);
    }

    Vec3 nextHorizontal = NpcFlight.approachVelocity(
        current.multiply(1.0D, 0.0D, 1.0D),
        desiredHorizontal,
        Math.max(0.03D, flightSpeed * 0.12D));
    // Vertical velocity moves at most 0.025 per tick toward the desired value. Example: from 0
    // toward 0.18, the next tick is 0.025.
    double nextY = current.y + Mth.clamp(desiredY - current.y, -0.025D, 0.025D);
    caster.setDeltaMovement(nextHorizontal.x, nextY, nextHorizontal.z);
  }

  public static int cooldownTicks(String spellId) {
    return ModSpells.cooldownTicks(spellId);
  }

  /**
   * Technique families are tried in a fixed order, and the first to claim an id handles it. The
   * switch covers the remaining ids, and an unknown one returns false so that cast refunds the qi.
   * Example for lingbeng: realm index 3 gives 20 × 60 = 1200 ticks; a negative index is clamped
   * and gives 900.
   */
  private static boolean execute(PathfinderMob caster, LivingEntity target, String spellId) {
    if (HealingTechniques.isTechnique(spellId)) {
      return HealingTechniques.cast(caster, target, spellId);
    }
    if (XuanyueTechniques.isTechnique(spellId)) {
      return XuanyueTechniques.cast(caster, target, spellId);
    }
    if (HanlanTechniques.isTechnique(spellId)) {
      return HanlanTechniques.cast(caster, target, spellId);
    }
    if (ChangqingTechniques.isTechnique(spellId)) {
      return ChangqingTechniques.cast(caster, target, spellId);
    }
    if (ElementalTechniques.isTechnique(spellId)) {
      return ElementalTechniques.cast(caster, target, spellId);
    }
    return switch (spellId) {
      case "fireball" -> CultivatorSpellExecution.fireball(caster, target, 1.0F);
      // Duration in ticks: 45 seconds plus 5 seconds per realm.
      case "lingbeng" -> CultivatorSpellExecution.applyLingbeng(caster,
          20 * (45 + Math.max(0, CultivationLevels.getRealmIndex(NpcProfile.realm(caster, archetype(caster)))) * 5));
      case "regeneration" -> CultivatorSpellExecution.applyRegeneration(caster);
      case "cleanse" -> CultivatorSpellExecution.applyCleanse(caster);
      case "qi_gathering" -> CultivatorSpellExecution.applyQiGathering(caster);
      case "ignite_flare" -> CultivatorSpellExecution.igniteFlare(caster, target, 1.0F);
      case "zhenshan_palm" -> CultivatorSpellExecution.zhenshanPalm(caster, 1.0F);
      case "light_beam_attack" -> CultivatorSpellExecution.lightBeamVolley(caster, target);
      case "dielang_shield" -> DielangShield.activateNext(caster);
      case "lingzhi_bullet" -> CultivatorSpellExecution.lingzhiBullet(caster, target, 1.0F);
      case "jinmang_chuansha" -> CultivatorSpellExecution.jinmangChuansha(caster, target);
      case "wind_blade" -> CultivatorSpellExecution.windBlade(caster, target, 1.0F);
      case "wind_step" -> WindStep.activateNpc(caster);
      case "yufeng_jue" -> YufengJue.activateNpc(caster);
      case "smoke_art" -> CultivatorSpellExecution.smokeArt(caster, target, 1.0F);
      case "sliding_water" -> CultivatorSpellExecution.slidingWater(caster, target, 1.0F);
      case "dingshen" -> CultivatorSpellExecution.dingshen(caster, target, 1.0F);
      case "yinlei_jue" -> CultivatorSpellExecution.lightning(caster, target, false, 1.0F);
      case "wulei_zhengfa" -> CultivatorSpellExecution.lightning(caster, target, true, 1.0F);
      case "liuguang_jianying" -> CultivatorSpellExecution.liuguangJianying(caster, 1.0F);
      case "jinhuo_xinliao" -> CultivatorSpellExecution.jinhuoXinliao(caster, target, 1.0F);
      case "suigui_xingyun" -> CultivatorSpellExecution.suiguiXingyun(caster, target, 1.0F);
      default -> false;
    };
  }

  /**
   * Entities that are not CultivationNpc are looked up in NpcProfile under the fanren archetype.
   */
  private static String archetype(PathfinderMob caster) {
    return caster instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren";
  }

  /**
   * Attack entries read min range, max range, area, fast; control entries read min, max, area.
   * Example: fireball needs 2.5 to 28 blocks and has a 10-tick windup. A min of 0 means no lower
   * bound, as for lingbeng or hanyuan_fengjie. Ids missing here are refused by canCast, even if
   * ModSpells defines them.
   */
  private static Map<String, SpellProfile> createProfiles() {
    Map<String, SpellProfile> profiles = new LinkedHashMap<>();
    profiles.put("fireball", attack(2.5D, 28.0D, true, false));
    profiles.put("lingbeng", attack(0.0D, 4.5D, true, true));
    profiles.put("regeneration", self(Role.HEAL));
    profiles.put("muling_shengxi", self(Role.HEAL));
    profiles.put("xue_guiyuan_shu", self(Role.HEAL));
    profiles.put("shengxi_baofa", self(Role.HEAL));
    profiles.put("cleanse", self(Role.DEFENSE));
    profiles.put("qi_gathering", self(Role.RECOVERY));
    profiles.put("ignite_flare", attack(2.5D, 25.0D, false, false));
    profiles.put("zhenshan_palm", attack(2.0D, 12.0D, true, false));
    profiles.put("light_beam_attack", attack(3.0D, 30.0D, false, true));
    profiles.put("dielang_shield", self(Role.DEFENSE));
    profiles.put("lingzhi_bullet", attack(2.0D, 30.0D, false, true));
    profiles.put("jinmang_chuansha", attack(2.0D, 24.0D, false, true));
    profiles.put("jinfeng_zhi", attack(2.0D, 12.0D, false, true));
    profiles.put("wanren_chuanxin", attack(3.0D, 20.0D, false, false));
    profiles.put("jingji_tusheng", control(1.5D, 10.0D, true));
    profiles.put("wanteng_jiaosha", control(3.0D, 20.0D, true));
    profiles.put("yanbao_dan", attack(2.5D, 28.0D, true, true));
    profiles.put("chiyan_longjuan", control(4.0D, 20.0D, true));
    profiles.put("tianyun_fencheng", attack(5.0D, 30.0D, true, false));
    profiles.put("luohua_chanshen", control(2.0D, 12.0D, false));
    profiles.put("baihua_zang", control(4.0D, 20.0D, true));
    profiles.put("pokong_jianhen", attack(1.5D, 14.0D, false, true));
    profiles.put("sanjian_zhuiming", attack(3.0D, 16.0D, false, false));
    profiles.put("diyan_qiang", control(1.5D, 12.0D, true));
    profiles.put("shanbeng_yin", attack(4.0D, 24.0D, true, false));
    profiles.put("shuiren_lianzhan", attack(2.0D, 11.0D, false, true));
    profiles.put("canglang_chong", control(2.0D, 14.0D, true));
    profiles.put("leishan", attack(1.0D, 8.0D, true, true));
    profiles.put("wulei_hongding", attack(3.0D, 25.0D, true, false));
    profiles.put("bingzhui_yu", attack(3.0D, 20.0D, true, false));
    profiles.put("hanyu_fengdi", control(1.0D, 7.0D, true));
    profiles.put("yaoguang_shan", control(0.0D, 6.0D, true));
    profiles.put("tianguang_guansha", attack(3.0D, 25.0D, true, false));
    profiles.put("yingxi", attack(1.5D, 8.0D, false, true));
    profiles.put("tianfeng_zhui", control(3.0D, 20.0D, true));
    profiles.put("wind_blade", attack(2.0D, 28.0D, false, true));
    profiles.put("wind_step", self(Role.MOVEMENT));
    profiles.put("yufeng_jue", self(Role.MOVEMENT));
    profiles.put("smoke_art", control(2.0D, 20.0D, false));
    profiles.put("sliding_water", control(2.0D, 24.0D, false));
    profiles.put("dingshen", control(2.5D, 26.0D, false));
    profiles.put("yinlei_jue", attack(3.0D, 32.0D, false, true));
    profiles.put("wulei_zhengfa", attack(4.0D, 32.0D, true, false));
    profiles.put("liuguang_jianying", attack(0.0D, 10.0D, true, false));
    profiles.put("jinhuo_xinliao", attack(3.0D, 36.0D, false, false));
    profiles.put("suigui_xingyun", attack(10.0D, 48.0D, true, false));
    profiles.put("xuanyue_bi", control(2.0D, 14.0D, true));
    profiles.put("jinyan_shengfeng", attack(2.0D, 24.0D, true, true));
    profiles.put("shansuo_zhenyu", control(3.0D, 26.0D, true));
    profiles.put("wanfeng_yuezang", attack(5.0D, 30.0D, true, false));
    profiles.put("dongliu_suo", control(2.0D, 24.0D, false));
    profiles.put("cangyuan_hongliu", control(2.0D, 18.0D, true));
    profiles.put("hanyuan_fengjie", control(0.0D, 35.0D, true));
    profiles.put("wanmu_sheng", self(Role.DEFENSE));
    profiles.put("qingteng_fu", control(2.0D, 24.0D, true));
    return Map.copyOf(profiles);
  }

  /**
   * Attack profiles always require line of sight.
   */
  private static SpellProfile attack(double min, double max, boolean area, boolean fast) {
    return new SpellProfile(Role.ATTACK, min, max, true, area, fast);
  }

  /**
   * Control profiles always require line of sight and are always fast, so their windup is 4 ticks.
   */
  private static SpellProfile control(double min, double max, boolean area) {
    return new SpellProfile(Role.CONTROL, min, max, true, area, true);
  }

  /**
   * Self profiles have a 0 to 0 window, which inRange treats as unbounded, and need no line of
   * sight. canCast skips range checks for their roles anyway.
   */
  private static SpellProfile self(Role role) {
    return new SpellProfile(role, 0.0D, 0.0D, false, false, true);
  }

  /**
   * Only ATTACK and CONTROL trigger target and range checks. MOVEMENT gets its own windup and
   * list, and HEAL its own list.
   */
  public enum Role { ATTACK, CONTROL, DEFENSE, HEAL, RECOVERY, MOVEMENT }

  /**
   * Range gate for NPC casting: a target counts as in range when the distance lies between minRange
   * and maxRange. A self profile has minRange 0 and maxRange 0, so any distance passes.
   */
  public record SpellProfile(Role role, double minRange, double maxRange,
      boolean requiresLineOfSight, boolean area, boolean fast) {
    /**
     * Distance is in blocks and is compared directly with minRange and maxRange. A distance exactly
     * equal to either bound passes. A maxRange of 0 or less means no upper bound.
     */
    public boolean inRange(double distance) {
      // Example: fireball's 2.5 to 28 window rejects a target 2 blocks away and accepts one at 28.
      return distance >= minRange && (maxRange <= 0.0D || distance <= maxRange);
    }
  }
}
