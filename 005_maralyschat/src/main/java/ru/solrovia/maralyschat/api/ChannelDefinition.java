/*
 * Immutable description of a channel, ordered by order. The constructor rejects null fields and
 * any short label that is blank or longer than eight characters, such as "GLOBALCH1".
 */
package ru.solrovia.maralyschat.api;

public record ChannelDefinition(ChannelId id, String displayNameKey,
                                String shortLabel, String tooltipKey, int order) {
    public ChannelDefinition {
        if (id == null || displayNameKey == null || shortLabel == null || tooltipKey == null) {
            throw new IllegalArgumentException("channel definition fields cannot be null");
        }
        if (shortLabel.isBlank() || shortLabel.length() > 8) {
            throw new IllegalArgumentException("invalid short label");
        }
    }
}
