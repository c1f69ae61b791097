/*
 * Names the operations an admin request can carry, covering channel settings, history and export,
 * moderation, staff management, teleporting to messages and AI settings.
 */
package ru.solrovia.maralyschat.network;

public enum AdminAction {
    NO_OP,
    TOGGLE_CHANNEL_ENABLED,
    TOGGLE_CHANNEL_READ_ONLY,
    SET_CHANNEL_POLICY,
    SET_GENERAL_SETTINGS,
    CLEAR_VISIBLE_HISTORY,
    EXPORT_HTML,
    DELETE_MESSAGE,
    WARN_PLAYER,
    MUTE_PLAYER,
    UNMUTE_PLAYER,
    REMOVE_WARNING,
    SET_STAFF_ROLE,
    SET_STAFF_PERMISSIONS,
    SET_STAFF_DISABLED,
    REMOVE_STAFF,
    TELEPORT_TO_MESSAGE,
    ADD_AI_MEMORY,
    CLEAR_AI_MEMORY,
    SET_AI_MODEL
}
