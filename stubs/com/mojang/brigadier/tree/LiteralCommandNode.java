// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a node matched by one word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }
}
