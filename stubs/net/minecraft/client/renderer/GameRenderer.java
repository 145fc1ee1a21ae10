// Stand-in for Minecraft's GameRenderer: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    public Camera getMainCamera() { return mainCamera; }
    public PostChain currentEffect() { return postEffect; }
    public void setPostEffect(PostChain effect) { this.postEffect = effect; }
    public void shutdownEffect() { postEffect = null; }
    public void displayItemActivation(net.minecraft.world.item.ItemStack stack) {}
    /**
     * This and the other shader getters return null in this stub, whereas Minecraft returns the
     * loaded shader instances.
     */
    public static ShaderInstance getPositionShader() { return null; }
    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionTexColorShader() { return null; }
    public static ShaderInstance getRendertypeEntityTranslucentShader() { return null; }
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() { return null; }
}
