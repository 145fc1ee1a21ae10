// Stand-in for Minecraft's ComponentSerialization: writes a component's text, args, colour and siblings to a buffer.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    /**
     * Both codecs here lose parts of a component: CODEC keeps only its plain string, and
     * STREAM_CODEC keeps text, args, colour and siblings but no other style; Minecraft's codecs
     * carry the full component.
     */
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);
    private static void write(FriendlyByteBuf b, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            b.writeBoolean(true); b.writeUtf(t.getKey()); b.writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) write(b, a instanceof Component ac ? ac : Component.literal(String.valueOf(a)));
        } else { b.writeBoolean(false); b.writeUtf(c.getContents().text()); }
        TextColor color = c.getStyle().getColor();
        b.writeInt(color == null ? -1 : color.getValue());
        b.writeVarInt(c.getSiblings().size());
        for (Component s : c.getSiblings()) write(b, s);
    }
    private static Component read(FriendlyByteBuf b) {
        MutableComponent m;
        if (b.readBoolean()) { String key = b.readUtf(); Object[] args = new Object[b.readVarInt()]; for (int i = 0; i < args.length; i++) args[i] = read(b); m = Component.translatable(key, args); }
        else m = Component.literal(b.readUtf());
        int color = b.readInt();
        if (color >= 0) m.withColor(color);
        int n = b.readVarInt();
        for (int i = 0; i < n; i++) m.append(read(b));
        return m;
    }
}
