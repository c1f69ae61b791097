/*
 * Defines the three ticket states, each with a numeric id for transfer, a display label and a
 * colour value, and maps ids and stored names back to states, falling back to ACTIVE for anything
 * unknown.
 */
package ru.solrovia.tickets;

public enum TicketStatus {
    ACTIVE(0, "Активный тикет", 0xFFFF5555),
    IN_PROGRESS(1, "В обработке", 0xFFFFFF55),
    CLOSED(2, "Закрытый тикет", 0xFF55FF55);

    private final int networkId;
    private final String displayName;
    private final int color;

    TicketStatus(int networkId, String displayName, int color) {
        this.networkId = networkId;
        this.displayName = displayName;
        this.color = color;
    }

    public int networkId() {
        return networkId;
    }

    public String displayName() {
        return displayName;
    }

    public int color() {
        return color;
    }

    /**
     * Linear scan over the three values; an unknown id such as 5 yields ACTIVE instead of null.
     */
    public static TicketStatus fromNetworkId(int id) {
        for (TicketStatus status : values()) {
            if (status.networkId == id) {
                return status;
            }
        }
        return ACTIVE;
    }

    /**
     * Expects enum names as save writes them; null, blank or unmatched text, such as a lowercase
     * name, becomes ACTIVE.
     */
    public static TicketStatus fromStorage(String value) {
        if (value == null || value.isBlank()) {
            return ACTIVE;
        }
        try {
            return TicketStatus.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return ACTIVE;
        }
    }
}
