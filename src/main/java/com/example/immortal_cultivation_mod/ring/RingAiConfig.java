/*
 * Loads, checks and saves the settings for the ring's chat model in one JSON file in the game
 * config folder. The first get reads and validates that file once and caches the result. A missing
 * or invalid file, or any read error, falls back to disabled defaults. save validates first,
 * writes through a temporary file, then replaces the cache. key prefers the stored API key and
 * otherwise reads an environment variable chosen by protocol.
 */
package com.example.immortal_cultivation_mod.ring;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

public final class RingAiConfig {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read outside the lock by nobody else; get and save are synchronized and are the only
     * writers.
     */
    private static volatile Settings cached;

    public enum Protocol { OPENAI, ANTHROPIC, GEMINI }

    public record Settings(boolean enabled, String endpoint, String model, String apiKey,
            Protocol protocol) {
        /**
         * Callers that omit the protocol get OPENAI.
         */
        public Settings(boolean enabled, String endpoint, String model, String apiKey) {
            this(enabled, endpoint, model, apiKey, Protocol.OPENAI);
        }

        /**
         * Keeps the API key out of logs and messages that print the settings.
         */
        @Override
        public String toString() {
            return "RingAiSettings[enabled=" + enabled + ", key=REDACTED]";
        }
    }

    private RingAiConfig() {}

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-ring-ai.json");
    }

    /**
     * Any exception while parsing or validating is swallowed, so a bad file silently leaves the
     * feature disabled until the next save.
     */
    public static synchronized Settings get() {
        if (cached == null) {
            var defaults = new Settings(false,
                    "https://api.openai.com/v1/chat/completions", "gpt-4.1-mini", "");
            try { cached = Files.exists(path())
                    ? validate(JSON.fromJson(Files.readString(path()), Settings.class)) : defaults; }
            catch (Exception ignored) { cached = defaults; }
        }
        return cached;
    }

    public static Settings validate(Settings value) {
        if (value == null || value.endpoint() == null || value.model() == null || value.apiKey() == null)
            throw new IllegalArgumentException("Invalid settings");
        var uri = URI.create(value.endpoint().trim());
        // URI.getHost keeps the brackets around an IPv6 literal, which is why the loopback is
        // compared as "[::1]".
        boolean local = "localhost".equalsIgnoreCase(uri.getHost())
                || "127.0.0.1".equals(uri.getHost()) || "[::1]".equals(uri.getHost());
        // Plain HTTP is accepted only for loopback hosts; any other host must use HTTPS, and user
        // info or a fragment in the URL is refused.
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null
                || !("https".equalsIgnoreCase(uri.getScheme())
                || local && "http".equalsIgnoreCase(uri.getScheme())))
            throw new IllegalArgumentException("Use HTTPS, or localhost HTTP");
        String model = value.model().trim();
        String key = value.apiKey().trim();
        if (model.isEmpty() || model.length() > 128 || key.length() > 512
                || key.contains("\n") || key.contains("\r"))
            throw new IllegalArgumentException("Invalid model or key");
        // Any query string is refused, so a key cannot ride along in the URL.
        if (uri.getQuery() != null || value.endpoint().length() > 512)
            throw new IllegalArgumentException("Put credentials in the API key field, not the URL");
        // The result holds trimmed values, and a null protocol becomes OPENAI.
        return new Settings(value.enabled(), uri.toString(), model, key,
                value.protocol() == null ? Protocol.OPENAI : value.protocol());
    }

    /**
     * The move replaces the file only after the full text is written, and the cache is updated
     * only after the move succeeds.
     */
    public static synchronized void save(Settings value) throws IOException {
        Settings valid = validate(value);
        Files.createDirectories(path().getParent());
        Path temp = path().resolveSibling(path().getFileName() + ".tmp");
        Files.writeString(temp, JSON.toJson(valid), StandardCharsets.UTF_8);
        Files.move(temp, path(), StandardCopyOption.REPLACE_EXISTING);
        cached = valid;
    }

    /**
     * A blank stored key falls through to the environment. For example, GEMINI reads
     * GEMINI_API_KEY, and an unset variable gives "".
     */
    public static String key(Settings settings) {
        if (!settings.apiKey().isBlank()) return settings.apiKey();
        String env = switch (settings.protocol()) {
            case ANTHROPIC -> "ANTHROPIC_API_KEY";
            case GEMINI -> "GEMINI_API_KEY";
            default -> "OPENAI_API_KEY";
        };
        var value = System.getenv(env);
        return value == null ? "" : value.trim();
    }
}
