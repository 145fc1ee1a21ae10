/*
 * Lowercase serialized names give each circle kind a stable text form; ComboBlockEntity patterns
 * use these kinds to say which circle stands at each offset.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.util.StringRepresentable;

/** The three kinds of drawn formation circle. */
public enum CircleType implements StringRepresentable {
    ATTACK("attack"),
    DEFENSE("defense"),
    REGENERATION("regeneration");

    private final String name;

    CircleType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
