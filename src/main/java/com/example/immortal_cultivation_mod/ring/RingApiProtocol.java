/*
 * Turns the validated chat settings into an HTTP request for one of three API formats, and pulls
 * the reply text back out of the matching response format. request picks the URL and auth header
 * per protocol, and body lays out the system prompt, earlier turns and the new question in that
 * protocol's JSON shape through the shared content helper. parse reads the reply text, removes
 * control characters and caps its length.
 */
package com.example.immortal_cultivation_mod.ring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RingApiProtocol {
    private RingApiProtocol() {}

    public static HttpRequest request(RingAiConfig.Settings settings, String key,
            String profile, ListTag history, String question) {
        // Settings are validated again here, so a caller cannot skip the endpoint and key checks.
        var valid = RingAiConfig.validate(settings);
        String url = valid.endpoint();
        if (valid.protocol() == RingAiConfig.Protocol.GEMINI) {
            // For Gemini the model name becomes part of the URL path, so only letters, digits,
            // dot, underscore and hyphen are allowed.
            if (!valid.model().matches("[A-Za-z0-9._-]+"))
                throw new IllegalArgumentException("Invalid Gemini model");
            // Trailing slashes are removed first. For example, a base ending in "/v1beta//" with
            // model "m" becomes ".../v1beta/models/m:generateContent".
            url = url.replaceAll("/+$", "") + "/models/" + valid.model() + ":generateContent";
        }
        // The 35-second timeout covers the whole exchange, on top of the client's 8-second connect
        // timeout.
        var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(35)).header("Content-Type", "application/json");
        switch (valid.protocol()) {
            case OPENAI -> request.header("Authorization", "Bearer " + key);
            case ANTHROPIC -> request.header("x-api-key", key).header("anthropic-version", "2023-06-01");
            case GEMINI -> request.header("x-goog-api-key", key);
        }
        return request.POST(HttpRequest.BodyPublishers.ofString(
                body(valid, profile, history, question))).build();
    }

    /**
     * Gemini puts the profile in systemInstruction and the turns under "contents". Anthropic uses
     * a top-level "system" field, and OpenAI adds a leading "system" message; both put the turns
     * under "messages".
     */
    public static String body(RingAiConfig.Settings settings, String profile, ListTag history, String question) {
        var body = new JsonObject();
        var messages = new JsonArray();
        boolean gemini = settings.protocol() == RingAiConfig.Protocol.GEMINI;
        if (gemini) {
            body.add("systemInstruction", content(null, profile, true));
            var generation = new JsonObject();
            generation.addProperty("maxOutputTokens", 768);
            body.add("generationConfig", generation);
        } else {
            body.addProperty("model", settings.model());
            if (settings.protocol() == RingAiConfig.Protocol.ANTHROPIC) {
                body.addProperty("max_tokens", 512);
                body.addProperty("system", profile);
            } else {
                body.addProperty("max_tokens", 512);
                // The "store" flag is added only when the host is exactly api.openai.com, so other
                // compatible servers never receive it.
                if ("api.openai.com".equalsIgnoreCase(URI.create(settings.endpoint()).getHost()))
                    body.addProperty("store", false);
                messages.add(content("system", profile, false));
            }
        }
        // Each stored CompoundTag becomes a user and reply pair, with the reply role "model" for
        // Gemini and "assistant" otherwise; entries that are not compounds are skipped.
        for (Tag raw : history) if (raw instanceof CompoundTag turn) {
            messages.add(content("user", turn.getString("Question"), gemini));
            messages.add(content(gemini ? "model" : "assistant", turn.getString("Answer"), gemini));
        }
        messages.add(content("user", question, gemini));
        body.add(gemini ? "contents" : "messages", messages);
        return body.toString();
    }

    /**
     * A null role leaves out the "role" field, as in Gemini's systemInstruction. Gemini wraps the
     * text in a one-element parts array, while the other formats use a plain "content" string.
     */
    private static JsonObject content(String role, String text, boolean gemini) {
        var message = new JsonObject();
        if (role != null) message.addProperty("role", role);
        if (gemini) {
            var part = new JsonObject(); part.addProperty("text", text);
            var parts = new JsonArray(); parts.add(part); message.add("parts", parts);
        } else message.addProperty("content", text);
        return message;
    }

    public static String parse(RingAiConfig.Protocol protocol, String raw) {
        // Replies over 65536 chars are refused before parsing. A missing field or a wrong type in
        // the expected path throws from Gson.
        if (raw == null || raw.length() > 65536) throw new IllegalArgumentException("Invalid response size");
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        String text = switch (protocol) {
            case OPENAI -> root.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
            case ANTHROPIC -> {
                StringBuilder joined = new StringBuilder();
                for (JsonElement value : root.getAsJsonArray("content")) {
                    JsonObject block = value.getAsJsonObject();
                    // Only Anthropic blocks typed "text" are joined; other block types are
                    // ignored.
                    if ("text".equals(block.get("type").getAsString()))
                        joined.append(block.get("text").getAsString());
                }
                yield joined.toString();
            }
            case GEMINI -> {
                StringBuilder joined = new StringBuilder();
                for (JsonElement value : root.getAsJsonArray("candidates").get(0).getAsJsonObject()
                        .getAsJsonObject("content").getAsJsonArray("parts")) {
                    JsonObject part = value.getAsJsonObject();
                    // Gemini parts flagged as thought are left out, so reasoning text never
                    // reaches the player.
                    if (part.has("text") && (!part.has("thought") || !part.get("thought").getAsBoolean()))
                        joined.append(part.get("text").getAsString());
                }
                yield joined.toString();
            }
        };
        // All control characters except newline and tab are removed, then the text is stripped. A
        // reply that ends up empty is treated as a failure.
        String answer = text.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").strip();
        if (answer.isBlank()) throw new IllegalArgumentException("Empty response");
        // The reply is capped at 1600 chars without splitting a surrogate pair. If the char at
        // index 1599 is a high surrogate, end becomes 1599.
        int end = Math.min(1600, answer.length());
        if (end < answer.length() && Character.isHighSurrogate(answer.charAt(end - 1))) end--;
        return answer.substring(0, end);
    }
}
