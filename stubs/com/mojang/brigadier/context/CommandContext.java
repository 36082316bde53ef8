// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source and input a command runs with.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    private final String input;

    /** STUB: only the source and the input. */
    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }
}
