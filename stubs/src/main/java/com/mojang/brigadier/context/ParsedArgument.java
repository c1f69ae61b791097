// Stand-in for brigadier's parsed argument value.
package com.mojang.brigadier.context;

public record ParsedArgument<T>(int start, int end, T result) {
    public T getResult() {
        return result;
    }
}
