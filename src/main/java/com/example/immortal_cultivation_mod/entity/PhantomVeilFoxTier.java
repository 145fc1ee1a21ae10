/*
 * Three fixed stat sets for the fox, one per realm, with values rising from ZHUJI through JINDAN
 * to YUANYING. Each set pairs a realm label with attribute values, a technique damage multiplier,
 * mask and clone counts, an experience reward and a model scale. The clone copies its render scale
 * from the owner's set.
 */
package com.example.immortal_cultivation_mod.entity;

public enum PhantomVeilFoxTier {
    /**
     * The columns follow the constructor order: realm label, max health, attack damage, armor,
     * toughness, speed, knockback resistance, technique scale, masks, seven-aspects clones,
     * exchange clones, experience and render scale.
     */
    ZHUJI("筑基中期", 1_200.0, 90.0, 12.0, 3.0, 0.48, 0.12, 0.18f, 3, 2, 1, 220, 0.78f),
    JINDAN("金丹中期", 4_500.0, 250.0, 22.0, 6.0, 0.55, 0.24, 0.45f, 4, 4, 2, 650, 0.90f),
    YUANYING("元婴中期", 15_000.0, 520.0, 32.0, 8.0, 0.62, 0.35, 1.00f, 5, 6, 2, 1_800, 1.00f);

    private final String cultivationRealm;
    private final double maxHealth;
    private final double attackDamage;
    private final double armor;
    private final double armorToughness;
    private final double movementSpeed;
    private final double knockbackResistance;
    /**
     * A multiplier applied to technique damage. YUANYING's 1.00 leaves values unchanged.
     */
    private final float techniqueDamageScale;
    private final int maxMasks;
    private final int sevenAspectsClones;
    private final int exchangeClones;
    private final int experienceReward;
    private final float renderScale;

    PhantomVeilFoxTier(
            String cultivationRealm, double maxHealth, double attackDamage,
            double armor, double armorToughness, double movementSpeed,
            double knockbackResistance, float techniqueDamageScale, int maxMasks,
            int sevenAspectsClones, int exchangeClones, int experienceReward,
            float renderScale
    ) {
        this.cultivationRealm = cultivationRealm;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.armor = armor;
        this.armorToughness = armorToughness;
        this.movementSpeed = movementSpeed;
        this.knockbackResistance = knockbackResistance;
        this.techniqueDamageScale = techniqueDamageScale;
        this.maxMasks = maxMasks;
        this.sevenAspectsClones = sevenAspectsClones;
        this.exchangeClones = exchangeClones;
        this.experienceReward = experienceReward;
        this.renderScale = renderScale;
    }

    public String cultivationRealm() { return cultivationRealm; }
    public double maxHealth() { return maxHealth; }
    public double attackDamage() { return attackDamage; }
    public double armor() { return armor; }
    public double armorToughness() { return armorToughness; }
    public double movementSpeed() { return movementSpeed; }
    public double knockbackResistance() { return knockbackResistance; }
    /** Beast-move formulas are authored at YUANYING; each fox scales the scalar result. */
    public float scaleTechniqueDamage(float yuanyingDamage) {
        // For example, the foxfire's base of 180 becomes 32.4 at ZHUJI, 81 at JINDAN and 180 at
        // YUANYING.
        return yuanyingDamage * techniqueDamageScale;
    }
    public int maxMasks() { return maxMasks; }
    public int sevenAspectsClones() { return sevenAspectsClones; }
    public int exchangeClones() { return exchangeClones; }
    public int experienceReward() { return experienceReward; }
    public float renderScale() { return renderScale; }
}
