// Stand-in for Minecraft's Particle: only what this project calls, with plain behaviour.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    private AABB bb;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected boolean speedUpWhenYMotionIsBlocked;
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }
    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        xd = xSpeed; yd = ySpeed; zd = zSpeed;
    }
    public Particle setPower(float multiplier) { xd *= multiplier; yd = (yd - 0.1) * multiplier + 0.1; zd *= multiplier; return this; }
    public void setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; }
    public Particle scale(float scale) { setSize(0.2F * scale, 0.2F * scale); return this; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float alpha) { this.alpha = alpha; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    /**
     * Omits Minecraft's extra ground friction and its speed-up when vertical motion is blocked, so
     * onGround and speedUpWhenYMotionIsBlocked have no effect in this stub.
     */
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
    }
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);
    public abstract ParticleRenderType getRenderType();
    @Override public String toString() { return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + "," + bCol + "," + alpha + "), Age " + age; }
    public void remove() { removed = true; }
    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width; bbHeight = height;
            if (bb != null) setBoundingBox(new AABB(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0));
        }
    }
    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        float w = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w));
    }
    /**
     * Shifts the box and position by the full delta with no block collision and never sets
     * onGround, unlike Minecraft, which clips motion against the level's collision shapes when
     * hasPhysics is set.
     */
    public void move(double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return;
        setBoundingBox(getBoundingBox().move(dx, dy, dz));
        x += dx; y += dy; z += dz;
    }
    /**
     * Returns a fixed value in this stub, whereas Minecraft looks up the level's light at the
     * particle's block position.
     */
    protected int getLightColor(float partialTick) { return 0xF000F0; }
    public boolean isAlive() { return !removed; }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public Optional<ParticleGroup> getParticleGroup() { return Optional.empty(); }
    public Vec3 getPos() { return new Vec3(x, y, z); }
}
