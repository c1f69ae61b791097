// Stand-in for LuckPerms' three-valued permission answer.
package net.luckperms.api.util;

public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public boolean asBoolean() {
        return this == TRUE;
    }
}
