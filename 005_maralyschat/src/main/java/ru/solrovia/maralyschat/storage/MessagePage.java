/*
 * Holds one page number of archived messages with the total row count.
 */
package ru.solrovia.maralyschat.storage;

import java.util.List;

public record MessagePage(int page, int totalRows, List<ArchiveRow> rows) {
}
