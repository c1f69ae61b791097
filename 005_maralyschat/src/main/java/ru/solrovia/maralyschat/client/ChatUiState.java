package ru.solrovia.maralyschat.client;

import ru.solrovia.maralyschat.api.ChannelId;

/**
 * What the channel bar remembers between frames: the tab under the pointer and since when, for
 * the tooltip delay, and the x of the sliding highlight. Cleared on logout.
 */
public final class ChatUiState {
    private static ChannelId hoveredChannel;
    private static long hoverStartedAt;
    private static float highlightX = Float.NaN;

    private ChatUiState() {
    }

    /**
     * Milliseconds the pointer has rested on this tab; a new tab starts again at 0, and null
     * (no tab) gives -1.
     */
    static synchronized long hoverMillis(ChannelId channel, long now) {
        if (channel == null) {
            hoveredChannel = null;
            return -1L;
        }
        if (!channel.equals(hoveredChannel)) {
            hoveredChannel = channel;
            hoverStartedAt = now;
        }
        return now - hoverStartedAt;
    }

    /**
     * Moves the highlight a step towards target and returns where it is drawn. The first frame,
     * or a step of 1, jumps straight to the target.
     */
    static synchronized float slideHighlight(float target, float step) {
        highlightX = Float.isNaN(highlightX) || step >= 1.0F ? target : highlightX + (target - highlightX) * step;
        return highlightX;
    }

    public static synchronized void clear() {
        hoveredChannel = null;
        hoverStartedAt = 0L;
        highlightX = Float.NaN;
    }
}
