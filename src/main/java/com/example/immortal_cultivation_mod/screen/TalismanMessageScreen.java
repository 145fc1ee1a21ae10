/*
 * Client screen where the player types a target name and a short message. Both are sent to the
 * server with the longRange flag as a ServerboundSendMessage payload, and the screen then closes.
 * The flag also chooses the title and the displayed range text. init and render compute the same
 * top-left corner of a 300x146 centered panel, so the widgets line up with the drawn labels.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class TalismanMessageScreen extends Screen {
    private final boolean longRange;
    private EditBox targetBox;
    private EditBox messageBox;
    public TalismanMessageScreen(boolean longRange) {
        super(Component.literal(longRange ? "千里传讯符" : "传音符"));
        this.longRange = longRange;
    }
    @Override protected void init() {
        // Panel corner: 150 left of center and 72 above center.
        int x=width/2-150, y=height/2-72;
        targetBox=new EditBox(font,x+18,y+34,264,20,Component.literal("目标名字"));
        // The name field is limited to 16 characters and the message to 200.
        targetBox.setMaxLength(16); targetBox.setHint(Component.literal("目标玩家名字"));
        addRenderableWidget(targetBox);
        messageBox=new EditBox(font,x+18,y+70,264,20,Component.literal("传音内容"));
        messageBox.setMaxLength(200); messageBox.setHint(Component.literal("输入一条短消息"));
        addRenderableWidget(messageBox);
        addRenderableWidget(Button.builder(Component.literal("发送"),button->submit())
                .bounds(x+18,y+108,124,20).build());
        addRenderableWidget(Button.builder(Component.literal("取消"),button->onClose())
                .bounds(x+158,y+108,124,20).build());
        setInitialFocus(targetBox);
    }
    /**
     * Does nothing if either field is blank after trimming, but sends the untrimmed values.
     */
    private void submit(){
        if(targetBox.getValue().trim().isEmpty() || messageBox.getValue().trim().isEmpty()) return;
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundSendMessage(
                targetBox.getValue(), messageBox.getValue(), longRange));
        onClose();
    }
    @Override public boolean keyPressed(int key,int scanCode,int modifiers){
        // Enter and keypad Enter submit from any focused widget and consume the key.
        if(key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){submit();return true;}
        return super.keyPressed(key,scanCode,modifiers);
    }
    /**
     * Draws the panel and labels first, then each widget, so the widgets appear on top of the
     * panel fill.
     */
    @Override public void render(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){
        renderBackground(graphics,mouseX,mouseY,partialTick);
        int x=width/2-150,y=height/2-72;
        graphics.fill(x,y,x+300,y+146,0xE015120C);
        graphics.renderOutline(x,y,300,146,0xFFD9B967);
        graphics.drawCenteredString(font,title,width/2,y+12,0xFFF5D982);
        graphics.drawString(font,"目标",x+18,y+23,0xFFD8C9A2,false);
        graphics.drawString(font,"内容",x+18,y+59,0xFFD8C9A2,false);
        // The range text, 1000 or 100, depends only on longRange.
        graphics.drawCenteredString(font,"范围："+(longRange?"1000":"100")+" 格",width/2,y+94,0xFFB9AA86);
        for(Renderable renderable:renderables)renderable.render(graphics,mouseX,mouseY,partialTick);
    }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen(){return false;}
}
