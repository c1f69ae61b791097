/*
 * Holds one page number of audit entries with the total row count.
 */
package ru.solrovia.maralyschat.storage;

import java.util.List;

public record AuditPage(int page, int totalRows, List<AuditEntry> rows) {
}
