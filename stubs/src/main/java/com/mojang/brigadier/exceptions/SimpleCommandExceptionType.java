// Stand-in for brigadier's fixed-message error type.
package com.mojang.brigadier.exceptions;

import net.minecraft.network.chat.Component;

public class SimpleCommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(Component message) {
        this.message = message.getString();
    }

    public CommandSyntaxException create() {
        return CommandSyntaxException.of(message);
    }
}
