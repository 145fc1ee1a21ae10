package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.util.StringRepresentable;

/** The formations an old combo marker could stand for; they now migrate into Magic Centers. */
public enum ComboType implements StringRepresentable {
    /**
     * A switch over ComboType, as in getPattern, must cover all three constants.
     */
    FOG("fog"),
    INVERTED("inverted"),
    FORCEFIELD("forcefield");

    private final String name;

    ComboType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
