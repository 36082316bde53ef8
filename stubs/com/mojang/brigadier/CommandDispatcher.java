// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal command trees and runs typed input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        this.root.addChild(build);
        return build;
    }

    /** Walks the literals of {@code input}, split on single spaces, and runs the command of the last one. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = this.root;
        int cursor = 0;
        for (String word : input.split(ARGUMENT_SEPARATOR, -1)) {
            CommandNode<S> child = node.getChild(word);
            if (child == null) throw CommandSyntaxException.unknownCommand(input, cursor);
            node = child;
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) throw CommandSyntaxException.unknownCommand(input, input.length());
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
