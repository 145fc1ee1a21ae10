// Stand-in for Brigadier's CommandDispatcher: a small working dispatcher over literal and argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();
    public RootCommandNode<S> getRoot() { return root; }
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) { LiteralCommandNode<S> node = command.build(); root.addChild(node); return node; }
    public int execute(String input, S source) throws CommandSyntaxException {
        // Strips a leading slash, which Brigadier's own dispatcher does not do.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            while (reader.canRead() && reader.peek() == ' ') reader.skip();
            if (!reader.canRead()) break;
            CommandNode<S> next = null;
            int start = reader.getCursor();
            // Takes the first usable child that parses up to a space; Brigadier instead tries all
            // relevant children and keeps the best parse.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                Map<String, Object> trial = new HashMap<>(args);
                try { if (child.parse(reader, trial) && (!reader.canRead() || reader.peek() == ' ')) { args = trial; next = child; break; } } catch (CommandSyntaxException e) { if (child instanceof LiteralCommandNode) continue; throw e; }
            }
            if (next == null) { reader.setCursor(start); throw new CommandSyntaxException("Unknown or incomplete command at: " + reader.getRemaining()); }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }
}
