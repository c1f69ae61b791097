// Stand-in for brigadier's syntax error: a message and where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        // Stack traces and suppression are always off here, while brigadier sets both from its
        // static ENABLE_COMMAND_STACK_TRACES flag, which is true by default.
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException of(String message, ImmutableStringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public static CommandSyntaxException of(String message) {
        return new CommandSyntaxException(message, null, -1);
    }

    public String getRawMessageText() {
        return rawMessage;
    }

    public net.minecraft.network.chat.Component getRawMessage() {
        return net.minecraft.network.chat.Component.literal(rawMessage);
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int from = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
