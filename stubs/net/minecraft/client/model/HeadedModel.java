// Stand-in for Minecraft's HeadedModel: only what this project calls, with plain behaviour.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart getHead();
}
