package jalnoren.pki.api.audit;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.PkiId;

/**
 * Query model for persisted audit events.
 *
 * <p><b>Normative:</b> filters are conjunctive.</p>
 *
 * @param category optional category
 * @param action optional action
 * @param after event time lower bound (inclusive)
 * @param before event time upper bound (inclusive)
 * @param objectId optional related object id
 * @param principalName optional principal name
 */
public record AuditQuery(
        Optional<String> category,
        Optional<String> action,
        Optional<Instant> after,
        Optional<Instant> before,
        Optional<PkiId> objectId,
        Optional<String> principalName) {

    /**
     * Each filter must be an Optional and never null; use Optional.empty() to leave a field
     * unfiltered. Filters are not checked against each other, so after may be later than before.
     */
    public AuditQuery {
        if (category == null || action == null || after == null || before == null || objectId == null
                || principalName == null) {
            throw new IllegalArgumentException("optional fields must not be null");
        }
    }
}
