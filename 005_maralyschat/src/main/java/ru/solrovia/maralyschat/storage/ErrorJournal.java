/*
 * Logs an error and saves it as an ERROR audit entry. The component becomes the target, the
 * message becomes the reason and the exception's class name becomes the old value, each flattened
 * to one line and shortened.
 */
package ru.solrovia.maralyschat.storage;

import ru.solrovia.maralyschat.SolroviaChat;

public final class ErrorJournal {
    private ErrorJournal() {
    }

    public static void record(String component, String message, Throwable error) {
        String safeComponent = limited(component, 96);
        String safeMessage = limited(message, 1024);
        SolroviaChat.LOGGER.error("{}: {}", safeComponent, safeMessage, error);
        DatabaseService.INSTANCE.saveAudit(AuditEntry.create(null, "System", "System", "ERROR",
                safeComponent, safeMessage, error == null ? "" : limited(error.getClass().getSimpleName(), 128), "", "SYSTEM"));
    }

    private static String limited(String value, int limit) {
        String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        // Cutting happens after trimming, so limit 3 on " ab\ncd" gives "ab ".
        return safe.substring(0, Math.min(limit, safe.length()));
    }
}
