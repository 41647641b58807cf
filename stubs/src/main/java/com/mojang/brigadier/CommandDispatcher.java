// Stand-in for Brigadier's CommandDispatcher: runs a command given as text down its literal chain.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A repeated literal replaces the old root; Brigadier merges them.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = level.get(word);
            // Throws IllegalArgumentException; Brigadier throws CommandSyntaxException instead.
            if (node == null) throw new IllegalArgumentException("Unknown command: " + input);
            level = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new IllegalArgumentException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
