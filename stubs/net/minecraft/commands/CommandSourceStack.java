// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack: the source a command runs for (STUB: no fields).
package net.minecraft.commands;

public class CommandSourceStack {
    /** STUB: the client's source, as the chat screen sends commands with it. */
    public CommandSourceStack() {
    }
}
