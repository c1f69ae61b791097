/*
 * Lists the staff capabilities, granted either through a role's defaults or through explicit
 * per-profile grants.
 */
package ru.solrovia.maralyschat.security;

public enum Permission {
    OPEN_PANEL, ADMIN_CHAT, MANAGE_CHANNELS, ANNOUNCEMENTS, SCHEDULES, LOGS, ARCHIVE,
    HTML_EXPORT, DELETE_MESSAGES, WARNINGS, MUTES, MANAGE_STAFF, AUDIT_LOG, HELP, SYSTEM_SETTINGS,
    VIEW_GLOBAL_LOGS, VIEW_LOCAL_LOGS, VIEW_CLAN_LOGS
}
