// Stand-in for Minecraft's GsonHelper: only what this project calls, with plain behaviour.
package net.minecraft.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    public static String getAsString(JsonObject json, String key) { if (!json.has(key) || !json.get(key).isJsonPrimitive()) throw new JsonSyntaxException("Missing " + key + ", expected to find a string"); return json.get(key).getAsString(); }
    /**
     * In this form and the int and boolean forms with a fallback, a present value that is not a
     * primitive gives the fallback, while Minecraft's helper throws JsonSyntaxException.
     */
    public static String getAsString(JsonObject json, String key, String fallback) { return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback; }
    public static int getAsInt(JsonObject json, String key) { if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find an int"); return json.get(key).getAsInt(); }
    public static int getAsInt(JsonObject json, String key, int fallback) { return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback; }
    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) { return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback; }
    public static JsonObject parse(String s) { try { return com.google.gson.JsonParser.parseString(s).getAsJsonObject(); } catch (RuntimeException e) { throw new JsonParseException(e); } }
}
