package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.physics.DragonLookPose;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Crimson Sky Flame Flood Dragon, a Nascent Soul beast. Its head and jaw hitboxes follow an eased
 * look pitch, and on its first death its nascent soul escapes to revive it unless destroyed.
 */
public class CrimsonSkyFlameFloodDragonEntity extends Monster implements GeoEntity {
    /**
     * The hitbox pose is scaled by this, so it must match the model's drawn size or the hitboxes
     * drift off the body.
     */
    private static final float MODEL_SCALE = 3.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ModelBonePartEntity<CrimsonSkyFlameFloodDragonEntity> bodyPart;
    private final ModelBonePartEntity<CrimsonSkyFlameFloodDragonEntity> headPart;
    private final ModelBonePartEntity<CrimsonSkyFlameFloodDragonEntity> jawPart;
    private final ModelBonePartEntity<?>[] boneParts;
    private float lookPitch;
    private float lookPitchO;
    private boolean revivedFromCore;

    public CrimsonSkyFlameFloodDragonEntity(EntityType<? extends CrimsonSkyFlameFloodDragonEntity> type, Level level) {
        super(type, level);
        // The parts are built after super(), which is why setId meets a null array during
        // construction.
        bodyPart = new ModelBonePartEntity<>(this, "body", 3.0F, 2.4F);
        headPart = new ModelBonePartEntity<>(this, "head", 1.6F, 1.3F);
        jawPart = new ModelBonePartEntity<>(this, "jaw", 1.4F, 0.6F);
        boneParts = new ModelBonePartEntity<?>[] {bodyPart, headPart, jawPart};
        // Reserves one id for the dragon and one per part, as the other multipart beasts do.
        setId(ENTITY_COUNTER.getAndAdd(boneParts.length + 1) + 1);
        this.xpReward = 400;
        // Places the part hitboxes at the spawn position before the first tick runs.
        updateBoneHitboxes();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 2400.0D)
                .add(Attributes.ATTACK_DAMAGE, 120.0D)
                .add(Attributes.ARMOR, 24.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 14.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Rare, and only on a non-peaceful surface under open sky. */
    public static boolean checkDragonSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // The cheap difficulty, sky and 1-in-40 checks run before the general mob rules, so most
        // attempts stop early.
        return level.getDifficulty() != Difficulty.PEACEFUL && level.canSeeSky(pos)
                && random.nextInt(40) == 0 && Mob.checkMobSpawnRules(type, level, spawnType, pos, random);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // With true, the dragon keeps chasing a target it can no longer see.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Runs from the Entity constructor before the parts exist.
        if (boneParts == null) return;
        // A client copy gets the server's id through setId, so its parts receive the same
        // consecutive ids.
        for (int index = 0; index < boneParts.length; index++) boneParts[index].setId(id + index + 1);
    }

    @Override
    public void tick() {
        super.tick();
        // The old value is kept before advancing so getLookPitch can blend between ticks.
        lookPitchO = lookPitch;
        lookPitch = DragonLookPose.advance(lookPitch, getXRot());
        // This runs after super.tick, so the parts follow this tick's position and yaw.
        updateBoneHitboxes();
    }

    /** Eased head pitch in degrees, interpolated between the last two ticks. */
    public float getLookPitch(float partialTick) {
        return Mth.lerp(partialTick, lookPitchO, lookPitch);
    }

    private void updateBoneHitboxes() {
        // The root takes yaw only; body pitch never tilts the hitboxes, only the look pitch does.
        ModelBoneHitboxPose root = ModelBoneHitboxPose.root(position(), getYRot(), 0.0F, MODEL_SCALE);
        ModelBoneHitboxPose body = root.child(0.0D, 12.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        // The whole look pitch reaches the head through the neck, so it turns about the neck base.
        float pitch = DragonLookPose.rotation("neck_1", lookPitch) + DragonLookPose.rotation("neck_2", lookPitch)
                + DragonLookPose.rotation("head", lookPitch);
        // rotation() already negates the pitch and child() negates X again, so it is passed back
        // negated: looking up (negative pitch) raises the head.
        ModelBoneHitboxPose head = body.child(0.0D, 6.0D, -14.0D, -pitch, 0.0F, 0.0F);
        // The body box is centred 12 model units up, at the torso's centre.
        bodyPart.moveCenterTo(body.point(0.0D, 0.0D, 0.0D));
        // The head sits 12 units out along the neck, so a 40-degree look moves it over a block.
        headPart.moveCenterTo(head.point(0.0D, 2.0D, -12.0D));
        // The jaw sits 2 units lower and 2 units further out than the head, so it swings with the
        // same pitch.
        jawPart.moveCenterTo(head.point(0.0D, -2.0D, -14.0D));
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return boneParts;
    }

    /** Set on the dragon the escaped soul brings back, so it cannot escape a second time. */
    public void markRevivedFromCore() {
        this.revivedFromCore = true;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // super.die runs first. The soul spawns only on the server and only from a dragon that was
        // not itself revived, so each dragon escapes at most once.
        if (!revivedFromCore && this.level() instanceof ServerLevel level) {
            level.addFreshEntity(new EscapedYuanyingCoreEntity(level, this));
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The dragon never despawns for distance, so a wounded or revived dragon stays in the
        // world.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved so a revived dragon reloaded from disk still cannot escape again.
        tag.putBoolean("RevivedFromCore", revivedFromCore);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as false, so older saves count as not revived.
        this.revivedFromCore = tag.getBoolean("RevivedFromCore");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
