/*
 * Defines a breedable, GeckoLib-animated animal built from five bone hitbox parts. Each tick the
 * parts are posed from a hitbox clip, and the clip is chosen from the same synced state (cocooned,
 * spitting, moving, idle) that drives the visual animation controller. The server counts down
 * cooldowns and timers. When a living attacker lands damage, the entity can spit silk back and,
 * with a 25% chance, wrap itself in a cocoon. While the daze check holds, all of these reactions
 * stop and the cocoon and spit state is cleared. Spawning needs lingmu, bamboo or leaves nearby,
 * and a goal walks the entity toward the nearest lingmu block.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AzureSpiritSilkwormEntity extends Animal implements GeoEntity {
    public static final float MODEL_SCALE = 0.65F;
    /**
     * Both values are synced so the client can pick the same hitbox clip and visual animation as
     * the server. Only the server writes them, in tick, spitAt and startCocoon.
     */
    private static final EntityDataAccessor<Boolean> COCOONED = SynchedEntityData.defineId(AzureSpiritSilkwormEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SPIT_TICKS = SynchedEntityData.defineId(AzureSpiritSilkwormEntity.class, EntityDataSerializers.INT);
    /**
     * At 20 ticks per second, 15 ticks is 0.75 s, which is exactly the length of
     * SPIT_HITBOX_ANIMATION.
     */
    private static final int SPIT_ANIMATION_TICKS = 15;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.idle");
    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.crawl");
    private static final RawAnimation SPIT = RawAnimation.begin().thenPlay("animation.immortal_cultivation_mod.azure_spirit_silkworm.spit");
    private static final RawAnimation COCOON = RawAnimation.begin().thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.cocoon");
    /**
     * The curve arguments read as alternating time and value, and the last time in each curve
     * equals the clip length (here 0, 1, 2 for a 2.0 s clip). The looping flag is true for each
     * clip whose visual animation uses thenLoop and false for the one-shot spit.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(2.0F, true,
            BoneHitboxAnimation.positionAndRotation("body_mid", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 0.0F, 1.0F, 0.25F, 2.0F, 0.0F), BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, -3.0F, 1.0F, 3.0F, 2.0F, -3.0F), BoneHitboxAnimation.ZERO)
    );
    private static final BoneHitboxAnimation.Clip CRAWL_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.8F, true,
            BoneHitboxAnimation.rotation("body_front", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, -8.0F, 0.4F, 8.0F, 0.8F, -8.0F), BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.positionAndRotation("body_mid", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, 0.4F, 0.4F, 0.0F, 0.6F, 0.4F, 0.8F, 0.0F), BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("body_back", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 10.0F, 0.4F, -10.0F, 0.8F, 10.0F), BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 16.0F, 0.4F, -16.0F, 0.8F, 16.0F), BoneHitboxAnimation.ZERO)
    );
    private static final BoneHitboxAnimation.Clip SPIT_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.75F, false,
            BoneHitboxAnimation.rotation("body_front", BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, -18.0F, 0.42F, 12.0F, 0.75F, 0.0F), BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("head", BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, -20.0F, 0.42F, 18.0F, 0.75F, 0.0F), BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO)
    );
    private static final BoneHitboxAnimation.Clip COCOON_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.5F, true,
            BoneHitboxAnimation.scaleAndRotation("root",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -2.0F, 0.75F, 2.0F, 1.5F, -2.0F),
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.9F, 0.75F, 1.0F, 1.5F, 0.9F),
                    BoneHitboxAnimation.curve(0.0F, 1.15F, 0.75F, 1.25F, 1.5F, 1.15F),
                    BoneHitboxAnimation.curve(0.0F, 0.9F, 0.75F, 1.0F, 1.5F, 0.9F))
    );

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyMidPart;
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyFrontPart;
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> headPart;
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyBackPart;
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> tailPart;
    /**
     * Array order fixes each part's id offset in setId (body_mid gets id+1, tail gets id+5) and
     * the order that getParts returns.
     */
    private final ModelBonePartEntity<?>[] boneParts;
    private int spitCooldown;
    private int cocoonTicks;
    private int cocoonCooldown;
    /**
     * Together these two fields remember the last explosion source and its game tick. The tick
     * starts at Long.MIN_VALUE so the first explosion can never match a real game time.
     */
    private DamageSource lastExplosionDamageSource;
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public AzureSpiritSilkwormEntity(EntityType<? extends AzureSpiritSilkwormEntity> entityType, Level level) {
        super(entityType, level);
        this.bodyMidPart = new ModelBonePartEntity<>(this, "body_mid", 0.36F, 0.30F);
        this.bodyFrontPart = new ModelBonePartEntity<>(this, "body_front", 0.34F, 0.28F);
        this.headPart = new ModelBonePartEntity<>(this, "head", 0.31F, 0.26F);
        this.bodyBackPart = new ModelBonePartEntity<>(this, "body_back", 0.34F, 0.28F);
        this.tailPart = new ModelBonePartEntity<>(this, "tail", 0.28F, 0.22F);
        this.boneParts = new ModelBonePartEntity[] { this.bodyMidPart, this.bodyFrontPart, this.headPart, this.bodyBackPart, this.tailPart };
        // Reserves six ids from the shared counter: one for this entity and one for each of the
        // five parts. getAndAdd returns the old value, so a counter at 100 gives this entity id
        // 101 and the parts ids 102–106, and the counter moves to 106.
        this.setId(ENTITY_COUNTER.getAndAdd(this.boneParts.length + 1) + 1);
        // Rendering isn't skipped by the frustum check on the main bounding box.
        this.noCulling = true;
        this.xpReward = 12;
        // Gives the parts a pose at construction instead of leaving them unplaced until the first
        // tick.
        this.updateBoneHitboxes();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts take the ids directly following this entity's id.
        if (this.boneParts != null) {
            for (int i = 0; i < this.boneParts.length; i++) {
                this.boneParts[i].setId(id + i + 1);
            }
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 180.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.18)
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.15);
    }

    /**
     * Runs the standard mob checks first. It then scans a 19×19 column from 2 below to 3 above the
     * spawn position (2166 blocks) and returns on the first lingmu, bamboo or leaves block it
     * finds.
     */
    public static boolean checkAzureSpawnRules(EntityType<AzureSpiritSilkwormEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Mob.checkMobSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                for (int y = -2; y <= 3; y++) {
                    cursor.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(ModBlocks.LINGMU.get()) || state.is(Blocks.BAMBOO) || state.is(BlockTags.LEAVES)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.15));
        // Ranks below floating and panic, so a hurt silkworm flees before seeking food. It ranks
        // above strolling, so it walks to lingmu instead of wandering.
        this.goalSelector.addGoal(2, new SeekLingmuGoal());
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.65));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 7.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COCOONED, false);
        builder.define(SPIT_TICKS, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides after super.tick has moved the entity, so the parts follow this
        // tick's position and the client keeps its own copies in step.
        this.updateBoneHitboxes();

        if (this.level().isClientSide) {
            // On average one END_ROD particle every 24 ticks, placed within ±0.25 blocks
            // horizontally of the entity and 0.2–0.45 above its feet.
            if (this.tickCount % 12 == 0 && this.random.nextBoolean()) {
                this.level().addParticle(
                        ParticleTypes.END_ROD,
                        this.getX() + (this.random.nextDouble() - 0.5) * 0.5,
                        this.getY() + 0.2 + this.random.nextDouble() * 0.25,
                        this.getZ() + (this.random.nextDouble() - 0.5) * 0.5,
                        0.0, 0.005, 0.0
                );
            }
            return;
        }

        // Cancels any spit or cocoon in progress. Returning here also freezes both cooldowns for
        // as long as the daze lasts.
        if (BeastDazeControl.blocksMoves(this)) {
            this.entityData.set(SPIT_TICKS, 0);
            this.cocoonTicks = 0;
            this.entityData.set(COCOONED, false);
            return;
        }

        if (this.spitCooldown > 0) {
            this.spitCooldown--;
        }
        if (this.cocoonCooldown > 0) {
            this.cocoonCooldown--;
        }

        // Counts 15 down to 0 on the server. Clients read the synced value to pick the spit clip
        // and work out its time.
        int spitTicks = this.entityData.get(SPIT_TICKS);
        if (spitTicks > 0) {
            this.entityData.set(SPIT_TICKS, spitTicks - 1);
        }

        // COCOONED is set again each tick so it stays true for the whole cocoon. Horizontal
        // velocity is zeroed but vertical velocity is kept, so the entity can still fall. Starting
        // from 100 in startCocoon, the flag clears on the tick the counter goes from 1 to 0.
        if (this.cocoonTicks > 0) {
            this.cocoonTicks--;
            this.entityData.set(COCOONED, true);
            this.navigation.stop();
            Vec3 movement = this.getDeltaMovement();
            this.setDeltaMovement(0.0, movement.y, 0.0);
            if (this.cocoonTicks == 0) {
                this.entityData.set(COCOONED, false);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.boneParts;
    }

    @Override
    public boolean isPickable() {
        // The main bounding box is never picked.
        return false;
    }

    /**
     * The pose chain follows the model's bone tree. body_front and head hang forward off body_mid
     * along negative z, while body_back and tail hang backward, so rotating a parent bone moves
     * every part below it. Each part is then centered on a fixed point in its own bone's frame.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = this.currentHitboxAnimation();
        float time = animation.normalizedTime(this.currentHitboxAnimationTime());
        ModelBoneHitboxPose entityRoot = ModelBoneHitboxPose.root(this.position(), this.getYRot(), 0.0F, MODEL_SCALE);
        ModelBoneHitboxPose root = entityRoot.animatedChild(animation.motion("root"), time, 0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyMid = root.animatedChild(animation.motion("body_mid"), time, 0.0, 5.0, 0.0, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyFront = bodyMid.animatedChild(animation.motion("body_front"), time, 0.0, 0.0, -2.5, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = bodyFront.animatedChild(animation.motion("head"), time, 0.0, 0.0, -4.0, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyBack = bodyMid.animatedChild(animation.motion("body_back"), time, 0.0, 0.0, 2.5, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose tail = bodyBack.animatedChild(animation.motion("tail"), time, 0.0, 0.0, 4.0, 0.0F, 0.0F, 0.0F);

        this.bodyMidPart.moveCenterTo(bodyMid.point(0.0, -0.5, 0.0));
        this.bodyFrontPart.moveCenterTo(bodyFront.point(0.0, -0.5, -2.25));
        this.headPart.moveCenterTo(head.point(0.0, -0.3, -1.75));
        this.bodyBackPart.moveCenterTo(bodyBack.point(0.0, -0.5, 2.25));
        this.tailPart.moveCenterTo(tail.point(0.0, -0.25, 1.75));
    }

    /**
     * Uses the same priority as the visual controller: cocoon over spit over movement. Crawling
     * starts once horizontal speed passes sqrt(0.001), about 0.032 blocks per tick.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        if (this.isCocooned()) {
            return COCOON_HITBOX_ANIMATION;
        }
        if (this.getSpitTicks() > 0) {
            return SPIT_HITBOX_ANIMATION;
        }
        return this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-3 ? CRAWL_HITBOX_ANIMATION : IDLE_HITBOX_ANIMATION;
    }

    private float currentHitboxAnimationTime() {
        if (this.getSpitTicks() > 0) {
            // Spit time counts up from the start of the spit: 15 remaining ticks gives 0.0 s and 1
            // remaining tick gives 0.7 s. The looped clips instead use the entity's age in
            // seconds.
            return (SPIT_ANIMATION_TICKS - this.getSpitTicks()) / 20.0F;
        }
        return this.tickCount / 20.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The same explosion source only deals damage once per game tick.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            long gameTime = this.level().getGameTime();
            if (this.lastExplosionDamageSource == source && this.lastExplosionDamageTick == gameTime) {
                return false;
            }
            this.lastExplosionDamageSource = source;
            this.lastExplosionDamageTick = gameTime;
        }

        // The cut comes after the explosion check and before armor is applied in super.hurt. For
        // example, a hit of 20 becomes 5.
        if (this.isCocooned()) {
            amount *= 0.25F;
        }

        boolean hurt = super.hurt(source, amount);
        // Reactions happen only on the server, only when damage actually landed, and only while
        // the entity is still alive.
        if (hurt && !this.level().isClientSide && this.isAlive()) {
            if (BeastDazeControl.blocksMoves(this)) {
                return hurt;
            }
            // The spit and the cocoon roll are independent, so one hit can trigger both. The
            // cocoon roll happens only once its cooldown reaches zero, and then succeeds 25% of
            // the time.
            if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
                if (this.spitCooldown <= 0) {
                    this.spitAt(attacker);
                }

                if (this.cocoonCooldown <= 0 && this.random.nextFloat() < 0.25F) {
                    this.startCocoon();
                }
            }
        }
        return hurt;
    }

    private void spitAt(LivingEntity attacker) {
        if (BeastDazeControl.blocksMoves(this)) return;
        SpiritSilkProjectileEntity projectile = new SpiritSilkProjectileEntity(this.level(), this);
        // The projectile launches from just below eye height.
        projectile.setPos(this.getX(), this.getEyeY() - 0.1, this.getZ());
        double dx = attacker.getX() - this.getX();
        double dz = attacker.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at 55% of the attacker's height, then adds 0.12 of lift per block of horizontal
        // distance to make up for the drop. At 10 blocks the aim point rises by 1.2. The shot uses
        // speed 1.15 with a spread of 3.0.
        double dy = attacker.getY() + attacker.getBbHeight() * 0.55 - projectile.getY() + horizontal * 0.12;
        projectile.shoot(dx, dy, dz, 1.15F, 3.0F);
        this.level().addFreshEntity(projectile);
        // Starts the 15-tick spit animation and a 70-tick (3.5 s) cooldown before the next spit.
        this.entityData.set(SPIT_TICKS, SPIT_ANIMATION_TICKS);
        this.spitCooldown = 70;

        if (this.level() instanceof ServerLevel serverLevel) {
            // The server broadcasts 12 enchant particles to clients around the head.
            serverLevel.sendParticles(ParticleTypes.ENCHANT, this.getX(), this.getEyeY(), this.getZ(), 12, 0.2, 0.15, 0.2, 0.05);
        }
    }

    private void startCocoon() {
        if (BeastDazeControl.blocksMoves(this)) return;
        // The cocoon lasts 100 ticks (5 s). The 500-tick cooldown counts from its start, so the
        // next cocoon can come at the earliest 400 ticks after this one ends, or later if a daze
        // pauses the countdown.
        this.cocoonTicks = 100;
        this.cocoonCooldown = 500;
        this.entityData.set(COCOONED, true);
    }

    public boolean isCocooned() {
        return this.entityData.get(COCOONED);
    }

    public int getSpitTicks() {
        return this.entityData.get(SPIT_TICKS);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // The lingmu block's item is both breeding food and the block that SeekLingmuGoal walks
        // to.
        return stack.is(ModBlocks.LINGMU.get().asItem());
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        return ModEntities.AZURE_SPIRIT_SILKWORM.get().create(level);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 4-tick transition blends between animations, and the priority matches
        // currentHitboxAnimation. Movement here comes from the controller state, not from the
        // velocity threshold that the hitbox clip uses.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            if (this.isCocooned()) {
                return state.setAndContinue(COCOON);
            }
            if (this.getSpitTicks() > 0) {
                return state.setAndContinue(SPIT);
            }
            if (state.isMoving()) {
                return state.setAndContinue(CRAWL);
            }
            return state.setAndContinue(IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * The MOVE flag stops this goal from running alongside other movement goals, such as the
     * stroll goal.
     */
    private final class SeekLingmuGoal extends Goal {
        private BlockPos target;
        private int nextSearch;

        private SeekLingmuGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // The post-decrement counts down on every call, so a scan runs only once nextSearch
            // has dropped to zero or below. Each scan reschedules the next one 60–139 calls later.
            // Being cocooned short-circuits the check, which pauses the countdown.
            if (AzureSpiritSilkwormEntity.this.isCocooned() || this.nextSearch-- > 0) {
                return false;
            }
            this.nextSearch = 60 + AzureSpiritSilkwormEntity.this.random.nextInt(80);
            this.target = this.findLingmu();
            return this.target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal keeps running until the entity is within sqrt(2), about 1.41 blocks, of the
            // block's center, loses its path, or cocoons.
            return !AzureSpiritSilkwormEntity.this.isCocooned()
                    && this.target != null
                    && this.target.distToCenterSqr(AzureSpiritSilkwormEntity.this.getX(), AzureSpiritSilkwormEntity.this.getY(), AzureSpiritSilkwormEntity.this.getZ()) > 2.0
                    && !AzureSpiritSilkwormEntity.this.navigation.isDone();
        }

        @Override
        public void start() {
            if (this.target != null) {
                // Heads for the horizontal center of the lingmu block at 0.72 times normal speed.
                AzureSpiritSilkwormEntity.this.navigation.moveTo(this.target.getX() + 0.5, this.target.getY(), this.target.getZ() + 0.5, 0.72);
            }
        }

        @Override
        public void stop() {
            // Clearing the target means a stale position can't be reused. The next canUse sets it
            // from a fresh scan.
            this.target = null;
        }

        private BlockPos findLingmu() {
            BlockPos origin = AzureSpiritSilkwormEntity.this.blockPosition();
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            // Scans a 21×21×7 box (3087 positions). betweenClosed reuses one mutable position, so
            // the best match must be copied with immutable(). Because the comparison is strict,
            // ties keep the first block found. The method returns null when there is no lingmu in
            // range.
            for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-10, -3, -10), origin.offset(10, 3, 10))) {
                if (!AzureSpiritSilkwormEntity.this.level().getBlockState(candidate).is(ModBlocks.LINGMU.get())) {
                    continue;
                }
                double distance = candidate.distSqr(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate.immutable();
                }
            }
            return best;
        }
    }
}
