/*
 * Fetches a 64-pixel-wide skin image and converts it into SkinPixels, either by looking up a
 * public account by username or by reading the local player's own texture. search runs a chain of
 * HTTP lookups on the game's background executor. When a step fails, the returned future fails
 * with a LookupError, whose translatable message errorMessage later unwraps for display. own reads
 * the texture through the resource manager, or else reads the pixels back from the GL texture and
 * then restores the previous binding. Both paths end in pixels, which accepts only 64x32 or 64x64
 * images.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.SkinPixels;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

public final class SkinReference {
    /**
     * Carries a ready translatable message built from the key under hair.ui.error, while the bare
     * key becomes the exception message.
     */
    private static final class LookupError extends RuntimeException {
        final Component message;
        LookupError(String key, Object... arguments) {
            super(key);
            this.message = Component.translatable("hair.ui.error." + key, arguments);
        }
    }

    private static LookupError error(String key, Object... arguments) {
        return new LookupError(key, arguments);
    }

    /**
     * Futures wrap the thrown LookupError, so CompletionException and ExecutionException layers
     * are peeled off first. A LookupError then gives its own message, a TimeoutException (from
     * orTimeout) or HttpTimeoutException gives the timeout key, and anything else gives failed.
     */
    public static Component errorMessage(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof java.util.concurrent.CompletionException
                || cause instanceof java.util.concurrent.ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof LookupError lookup) {
            return lookup.message;
        }
        boolean timeout = cause instanceof java.util.concurrent.TimeoutException
                || cause instanceof java.net.http.HttpTimeoutException;
        return Component.translatable("hair.ui.error." + (timeout ? "timeout" : "failed"));
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches the non-200 branch of get and is reported
     * as unavailable with its status code.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Returns the body of a 200 reply capped at maximum bytes. Other statuses become not_found
     * (404), busy (429) or unavailable carrying the code.
     */
    private static byte[] get(String url, int maximum) throws Exception {
        HttpResponse<java.io.InputStream> response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "ImmortalCultivation/1.3 MinecraftSkinPicker")
                .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        try (var stream = response.body()) {
            if (response.statusCode() == 200) {
                // Reading one byte past the limit separates a body of exactly maximum bytes, which
                // is accepted, from a longer one (too_large) without reading the rest.
                byte[] data = stream.readNBytes(maximum + 1);
                if (data.length > maximum) throw error("too_large");
                return data;
            }
            throw response.statusCode() == 404 ? error("not_found")
                    : response.statusCode() == 429 ? error("busy") : error("unavailable", response.statusCode());
        }
    }

    private static JsonObject json(String url) throws Exception {
        // Profile and session replies are limited to 64 KiB and must parse to a JSON object, or
        // getAsJsonObject throws.
        return JsonParser.parseString(new String(get(url, 65536), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Looks up the account's UUID, then its profile textures, and downloads the skin image. */
    public static CompletableFuture<SkinPixels> search(String username) {
        // Names that are not 1 to 16 letters, digits or underscores fail at once, without any
        // network call.
        if (!username.matches("[A-Za-z0-9_]{1,16}")) {
            return CompletableFuture.failedFuture(error("username"));
        }
        // The whole chain, fallback included, is bounded by the 15-second orTimeout on top of the
        // 6 s connect and 8 s per-request timeouts.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject profile;
                // Any failure of the first lookup, a 404 included, falls back to the second
                // endpoint, so only the second one's error reaches the caller.
                try {
                    profile = json("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + username);
                } catch (Exception ignored) {
                    profile = json("https://api.mojang.com/users/profiles/minecraft/" + username);
                }
                String id = profile.get("id").getAsString();
                // The id must be 32 hex digits before it is placed in the session URL.
                if (!id.matches("[a-fA-F0-9]{32}")) throw error("profile");
                JsonObject session = json("https://sessionserver.mojang.com/session/minecraft/profile/" + id);
                // The textures property holds Base64-encoded JSON. The first property named
                // textures decides the result, and if there is none the loop ends in no_skin.
                for (JsonElement element : session.getAsJsonArray("properties")) {
                    JsonObject property = element.getAsJsonObject();
                    if (!property.get("name").getAsString().equals("textures")) continue;
                    JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder()
                            .decode(property.get("value").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
                    String skin = textures.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
                    URI uri = URI.create(skin);
                    // Only a hex texture path on this one host is accepted; the download URL is
                    // rebuilt from that path, and anything else fails as address.
                    if (!"textures.minecraft.net".equalsIgnoreCase(uri.getHost()) || !uri.getPath().matches("/texture/[a-fA-F0-9]+")) {
                        throw error("address");
                    }
                    try (NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(
                            get("https://textures.minecraft.net" + uri.getPath(), 1_048_576)))) {
                        return pixels(image);
                    }
                }
                throw error("no_skin");
            } catch (Exception failure) {
                // Checked exceptions are wrapped so supplyAsync can fail the future; errorMessage
                // removes this layer again.
                throw new java.util.concurrent.CompletionException(failure);
            }
        }, Util.backgroundExecutor()).orTimeout(15, TimeUnit.SECONDS);
    }

    private static SkinPixels pixels(NativeImage image) {
        // && binds tighter than ||, so this rejects width != 64 || (height != 32 && height != 64).
        if (image.getWidth() != 64 || image.getHeight() != 32 && image.getHeight() != 64) {
            throw error("dimensions");
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                pixels[y * image.getWidth() + x] = SkinPixels.fromAbgr(image.getPixelRGBA(x, y));
        return new SkinPixels(image.getWidth(), image.getHeight(), pixels);
    }

    /** Resolves the local player's skin texture, preferring the texture of an equipped disguise mask. */
    public static ResourceLocation ownTexture() {
        LocalPlayer player = Minecraft.getInstance().player;
        net.minecraft.world.item.ItemStack mask =
                com.example.immortal_cultivation_mod.item.DisguiseMaskItem.getEquippedMask(player);
        if (!mask.isEmpty()) {
            ResourceLocation texture =
                    com.example.immortal_cultivation_mod.item.DisguiseMaskItem.disguiseTexture(mask);
            // A mask without a disguise texture falls through to the player's own skin.
            if (texture != null) return texture;
        }
        return player.getSkin().texture();
    }

    /**
     * Returns the skin the local player currently shows, a mask's disguise included; failures are
     * thrown as LookupError so errorMessage can describe them.
     */
    public static SkinPixels own() {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation texture = ownTexture();
        var resource = minecraft.getResourceManager().getResource(texture);
        // Read the PNG from the resource manager when available; otherwise download the bound GL texture.
        if (resource.isPresent()) {
            try (var stream = resource.get().open();
                    NativeImage image = NativeImage.read(stream)) {
                return pixels(image);
            } catch (java.io.IOException failure) {
                // I/O failures while opening or decoding the resource become read.
                throw error("read");
            }
        }
        AbstractTexture loaded = minecraft.getTextureManager().getTexture(texture);
        // The current binding is saved so the finally block can restore it after the readback.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            RenderSystem.bindTexture(loaded.getId());
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // The size is checked on the bound texture before any image is allocated; any other
            // size gives loading.
            if (width != 64 || height != 32 && height != 64) throw error("loading");
            try (NativeImage image = new NativeImage(width, height, false)) {
                // Copies mip level 0 of the currently bound texture into the image.
                image.downloadTexture(0, false);
                return pixels(image);
            }
        } finally {
            RenderSystem.bindTexture(previous);
        }
    }
}
