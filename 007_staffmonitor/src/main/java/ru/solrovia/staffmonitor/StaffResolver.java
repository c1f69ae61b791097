/*
 * Decides whether an online player counts as staff and which group label and display prefix to
 * attach. LuckPerms is queried entirely through reflection, so the class works with or without
 * that plugin on the classpath. A player is staff if they hold the track permission or their
 * primary group is listed in the config. Failing that, an operator-level check applies when
 * enabled. A blank LuckPerms prefix falls back to one read reflectively from the TAB plugin, and
 * every prefix has '&' format codes rewritten to '§' form.
 */
package ru.solrovia.staffmonitor;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

final class StaffResolver {
    static final String TRACK_PERMISSION = "solrovia.staffmonitor.track";

    private final StaffMonitorConfig config;
    private final Logger logger;

    /**
     * These flags make each reflection failure get logged once rather than on every lookup. They
     * are plain fields, not synchronized.
     */
    private boolean reflectionWarningLogged;
    private boolean tabReflectionWarningLogged;

    StaffResolver(StaffMonitorConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * LuckPerms takes precedence: a user found there with the permission or a tracked group is
     * staff, with a blank group reported as "staff". A user LuckPerms cannot resolve, or one that
     * matches neither test, falls through to the operator check. That check requires permission
     * level 3 or higher and reports the group as "OP".
     */
    StaffIdentity resolve(ServerPlayer player) {
        LuckPermsIdentity luckPermsIdentity = resolveLuckPerms(player.getUUID(), TRACK_PERMISSION);
        if (luckPermsIdentity != null) {
            // Lower-cased because the configured group set is stored in lower case, so "Admin"
            // matches "admin".
            String normalizedGroup = luckPermsIdentity.group().toLowerCase(Locale.ROOT);
            if (luckPermsIdentity.permissionGranted()
                    || this.config.trackedGroups().contains(normalizedGroup)) {
                String prefix = luckPermsIdentity.prefix().isBlank()
                        ? resolveTabPrefix(player)
                        : luckPermsIdentity.prefix();
                return new StaffIdentity(
                        true,
                        luckPermsIdentity.group().isBlank() ? "staff" : luckPermsIdentity.group(),
                        normalizePrefix(prefix)
                );
            }
        }

        if (this.config.trackOperators() && player.hasPermissions(3)) {
            return new StaffIdentity(true, "OP", normalizePrefix(resolveTabPrefix(player)));
        }

        return StaffIdentity.NOT_STAFF;
    }

    /**
     * Returns false whenever LuckPerms is absent, fails, or has no loaded user for the player.
     * There is no operator fallback here.
     */
    boolean hasPermission(ServerPlayer player, String permission) {
        LuckPermsIdentity identity = resolveLuckPerms(player.getUUID(), permission);
        return identity != null && identity.permissionGranted();
    }

    /**
     * Returns null for three cases: LuckPerms classes are not present (silently), the user is not
     * loaded in the user manager, or any other reflective or runtime failure occurs (logged once).
     * Callers treat null as "no LuckPerms answer".
     */
    private LuckPermsIdentity resolveLuckPerms(UUID playerId, String permission) {
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object luckPerms = providerClass.getMethod("get").invoke(null);

            Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
            Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);

            Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
            Object user = userManagerClass.getMethod("getUser", UUID.class).invoke(userManager, playerId);
            if (user == null) {
                return null;
            }

            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
            String primaryGroup = String.valueOf(userClass.getMethod("getPrimaryGroup").invoke(user));
            Object cachedData = userClass.getMethod("getCachedData").invoke(user);

            String prefix = "";
            Class<?> cachedDataClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
            // The prefix lookup has its own catch, so a failure reading meta data leaves the
            // prefix empty without discarding the group and permission result.
            try {
                Object metaData = cachedDataClass.getMethod("getMetaData").invoke(cachedData);
                if (metaData != null) {
                    Object prefixValue = Class.forName("net.luckperms.api.cacheddata.CachedMetaData")
                            .getMethod("getPrefix")
                            .invoke(metaData);
                    if (prefixValue != null) {
                        prefix = String.valueOf(prefixValue);
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }

            Object permissionData = cachedDataClass.getMethod("getPermissionData").invoke(cachedData);
            Class<?> permissionDataClass = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData");
            Object tristate = permissionDataClass
                    .getMethod("checkPermission", String.class)
                    .invoke(permissionData, permission);
            Method asBoolean = Class.forName("net.luckperms.api.util.Tristate").getMethod("asBoolean");
            // A permission that is neither granted nor denied maps to false through
            // Tristate.asBoolean.
            boolean permissionGranted = (Boolean) asBoolean.invoke(tristate);

            return new LuckPermsIdentity(primaryGroup, permissionGranted, prefix);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!this.reflectionWarningLogged) {
                this.reflectionWarningLogged = true;
                this.logger.warn("Не удалось прочитать группу LuckPerms; остаётся проверка OP.", exception);
            }
            return null;
        }
    }

    /**
     * Tries the name-tag prefix first and the tab-list prefix second, skipping null or blank
     * values. Any missing API object, or the absence of TAB, yields "". Non-class-lookup failures
     * are logged once.
     */
    private String resolveTabPrefix(ServerPlayer player) {
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");
            Object tabApi = tabApiClass.getMethod("getInstance").invoke(null);
            if (tabApi == null) {
                return "";
            }

            Object tabPlayer = tabApiClass.getMethod("getPlayer", UUID.class)
                    .invoke(tabApi, player.getUUID());
            if (tabPlayer == null) {
                return "";
            }

            Object nameTagManager = tabApiClass.getMethod("getNameTagManager").invoke(tabApi);
            if (nameTagManager != null) {
                Object value = Class.forName("me.neznamy.tab.api.nametag.NameTagManager")
                        .getMethod("getOriginalPrefix", tabPlayerClass)
                        .invoke(nameTagManager, tabPlayer);
                if (value != null && !String.valueOf(value).isBlank()) {
                    return String.valueOf(value);
                }
            }

            Object tabListManager = tabApiClass.getMethod("getTabListFormatManager").invoke(tabApi);
            if (tabListManager == null) {
                return "";
            }
            Object value = Class.forName("me.neznamy.tab.api.tablist.TabListFormatManager")
                    .getMethod("getOriginalPrefix", tabPlayerClass)
                    .invoke(tabListManager, tabPlayer);
            return value == null || String.valueOf(value).isBlank() ? "" : String.valueOf(value);
        } catch (ClassNotFoundException ignored) {
            return "";
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!this.tabReflectionWarningLogged) {
                this.tabReflectionWarningLogged = true;
                this.logger.warn("Не удалось прочитать префикс TAB.", exception);
            }
            return "";
        }
    }

    /**
     * Treats null, blank and the literal "null" in any case as no prefix. An '&' followed by a
     * listed format character, in either case, becomes '§' plus that character in lower case, and
     * both characters are consumed. "&CAdmin" becomes "§cAdmin", while "&z" and a trailing "&" are
     * copied unchanged.
     */
    private static String normalizePrefix(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("null")) {
            return "";
        }

        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '&' && index + 1 < value.length()) {
                char format = Character.toLowerCase(value.charAt(index + 1));
                if ("0123456789abcdefklmnorx".indexOf(format) >= 0) {
                    result.append('§').append(format);
                    index++;
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    record StaffIdentity(boolean tracked, String group, String prefix) {
        /**
         * Shared result for every non-staff player, with empty group and prefix.
         */
        static final StaffIdentity NOT_STAFF = new StaffIdentity(false, "", "");
    }

    private record LuckPermsIdentity(String group, boolean permissionGranted, String prefix) {
    }
}
