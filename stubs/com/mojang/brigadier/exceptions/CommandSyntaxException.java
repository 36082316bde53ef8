// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command that cannot be parsed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;

    private final String input;
    private final int cursor;

    /** STUB: a plain message in place of Brigadier's exception type and Message. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** STUB: Brigadier's dispatcherUnknownCommand, with Minecraft's chat wording. */
    public static CommandSyntaxException unknownCommand(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", input, cursor);
    }

    /** The message, then where in the input it went wrong, e.g. "... at position 10: packscope <--[HERE]". */
    @Override
    public String getMessage() {
        int end = Math.min(this.cursor, this.input.length());
        String context = (end > CONTEXT_AMOUNT ? "..." : "") + this.input.substring(Math.max(0, end - CONTEXT_AMOUNT), end);
        return super.getMessage() + " at position " + this.cursor + ": " + context + "<--[HERE]";
    }
}
