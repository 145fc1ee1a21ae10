// Stand-in for Brigadier's StringReader: reads one command token at a time.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;
    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }
    /**
     * Reads up to a space, whereas Brigadier stops at any character outside its unquoted set.
     */
    public String readUnquotedString() { int start = cursor; while (canRead() && peek() != ' ') cursor++; return string.substring(start, cursor); }
    /**
     * Only double quotes, no escapes, and no error on an unclosed quote, unlike Brigadier.
     */
    public String readString() { if (canRead() && peek() == '"') { skip(); int start = cursor; while (canRead() && peek() != '"') cursor++; String s = string.substring(start, cursor); if (canRead()) skip(); return s; } return readUnquotedString(); }
    public int readInt() throws com.mojang.brigadier.exceptions.CommandSyntaxException { String s = readUnquotedString(); try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new com.mojang.brigadier.exceptions.CommandSyntaxException("Invalid integer '" + s + "'"); } }
    public double readDouble() throws com.mojang.brigadier.exceptions.CommandSyntaxException { String s = readUnquotedString(); try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new com.mojang.brigadier.exceptions.CommandSyntaxException("Invalid double '" + s + "'"); } }
    public boolean readBoolean() throws com.mojang.brigadier.exceptions.CommandSyntaxException { String s = readUnquotedString(); if (s.equals("true")) return true; if (s.equals("false")) return false; throw new com.mojang.brigadier.exceptions.CommandSyntaxException("Invalid bool '" + s + "'"); }
}
