// Stand-in for brigadier's Message: text shown with a suggestion or an error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
