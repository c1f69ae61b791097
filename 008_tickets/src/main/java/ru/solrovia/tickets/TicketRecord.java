/*
 * Holds one ticket's data, which is never changed in place. withStatus returns a new copy with the
 * new status, its time and the admin names that status records.
 */
package ru.solrovia.tickets;

import java.util.UUID;

public record TicketRecord(
        UUID id,
        long number,
        UUID reporterId,
        String reporterName,
        String subject,
        String message,
        String attachmentUrl,
        long createdAt,
        TicketStatus status,
        long statusChangedAt,
        String processingAdminName,
        String closedByAdminName,
        String additionalAdminNames
) {
    /**
     * Always sets status and statusChangedAt. IN_PROGRESS replaces only processingAdminName.
     * CLOSED sets closedByAdminName and additionalAdminNames from the two names but keeps the
     * processor, so closing a ticket that admin A is processing with (B, C) keeps A. Any other
     * status keeps all three names.
     */
    public TicketRecord withStatus(TicketStatus newStatus,
                                   long changedAt,
                                   String adminName,
                                   String secondAdminName) {
        String newProcessingAdminName = processingAdminName;
        String newClosedByAdminName = closedByAdminName;
        String newAdditionalAdminNames = additionalAdminNames;

        if (newStatus == TicketStatus.IN_PROGRESS) {
            newProcessingAdminName = adminName;
        } else if (newStatus == TicketStatus.CLOSED) {
            newClosedByAdminName = adminName;
            newAdditionalAdminNames = secondAdminName;
        }

        return new TicketRecord(
                id,
                number,
                reporterId,
                reporterName,
                subject,
                message,
                attachmentUrl,
                createdAt,
                newStatus,
                changedAt,
                newProcessingAdminName,
                newClosedByAdminName,
                newAdditionalAdminNames
        );
    }

}
