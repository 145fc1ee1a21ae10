/*
 * Adds a learn action on top of the spell description page. If the player does not know the spell
 * yet, a learn label is offered, and pressing it asks the server to learn the spell. If the spell
 * is already known, no label is returned and a status line says so instead.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 卷轴学习技能界面。在卷轴的「描述页」之上多一个「学习」按钮——点击后向服务端发送学习请求
 * （见 ServerboundLearnSpellPayload）。
 */
public class ScrollLearningScreen extends TechniqueDescriptionScreen {
    private final boolean alreadyLearned;

    public ScrollLearningScreen(String techniqueId) {
        super(Kind.SPELL, techniqueId, null);
        // Checked only once, when the screen opens, so a learn confirmed while the screen is still
        // open does not change this screen.
        this.alreadyLearned = ClientData.cultivationData.knownSpells().contains(techniqueId);
    }

    @Override
    protected @Nullable Component primaryActionLabel() {
        // Uses the same condition as statusText, so at most one of the action label and the status
        // text is non-null.
        return alreadyLearned ? null : Component.translatable("screen.immortal_cultivation_mod.learn_button");
    }

    @Override
    protected void performPrimaryAction() {
        // Only sends the request and closes; the client does not add the spell to its own known
        // list here.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundLearnSpellPayload(techniqueId));
        this.onClose();
    }

    @Override
    protected @Nullable Component statusText() {
        return alreadyLearned
                ? Component.translatable("screen.immortal_cultivation_mod.spell_already_learned")
                : null;
    }
}
