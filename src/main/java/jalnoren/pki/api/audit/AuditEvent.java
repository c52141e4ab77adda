package jalnoren.pki.api.audit;

import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;

/**
 * Persisted audit event model.
 *
 * <p><b>Normative:</b> record ordering must be deterministic.</p>
 *
 * @param time event time
 * @param category category
 * @param action action
 * @param principal principal performing the action
 * @param purpose purpose of use
 * @param objectId related object id if any
 * @param formatId related format id if any
 * @param details details
 */
public record AuditEvent(
        Instant time,
        String category,
        String action,
        Principal principal,
        Purpose purpose,
        Optional<PkiId> objectId,
        Optional<FormatId> formatId,
        Map<String, String> details) {

    /**
     * Every component is required. The two ids are Optionals, so an event without a related object
     * or format carries Optional.empty(), never null, and the methods below need no null guards.
     */
    public AuditEvent {
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }
        // isBlank also rejects whitespace-only strings, so "  " fails the same way as "".
        if (category == null || category.isBlank()) {
            throw new IllegalArgumentException("category must not be null/blank");
        }
        if (action == null || action.isBlank()) {
            throw new IllegalArgumentException("action must not be null/blank");
        }
        if (principal == null) {
            throw new IllegalArgumentException("principal must not be null");
        }
        if (purpose == null) {
            throw new IllegalArgumentException("purpose must not be null");
        }
        if (objectId == null) {
            throw new IllegalArgumentException("objectId must not be null");
        }
        if (formatId == null) {
            throw new IllegalArgumentException("formatId must not be null");
        }
        if (details == null) {
            throw new IllegalArgumentException("details must not be null");
        }
    }

    /**
     * Canonical comparator for audit records.
     *
     * @return comparator
     */
    public static Comparator<AuditEvent> auditOrder() {
        // Events with equal times fall through to category, action, principal type and then name.
        // Purpose, ids and details are never compared, so events that differ only there compare as
        // equal. The Principal constructor guarantees non-null type and name, so this chain cannot
        // hit a null.
        return Comparator
                .comparing(AuditEvent::time)
                .thenComparing(AuditEvent::category)
                .thenComparing(AuditEvent::action)
                .thenComparing(e -> e.principal().type())
                .thenComparing(e -> e.principal().name());
    }

    /**
     * Check if the event matches a query.
     *
     * @param query query
     * @return true if matches
     */
    public boolean matches(AuditQuery query) {
        // Every present filter must pass, so a query with all six fields empty matches every
        // event.
        Objects.requireNonNull(query, "query");
        if (query.category().isPresent() && !query.category().get().equals(category())) {
            return false;
        }
        if (query.action().isPresent() && !query.action().get().equals(action())) {
            return false;
        }
        // Only strictly earlier or later times are rejected, so an event exactly at after or
        // before still matches.
        if (query.after().isPresent() && time().isBefore(query.after().get())) {
            return false;
        }
        if (query.before().isPresent() && time().isAfter(query.before().get())) {
            return false;
        }
        // An event with no objectId yields null here. Null never equals a present query id, so
        // such events are excluded whenever the query filters on objectId.
        if (query.objectId().isPresent() && !query.objectId().get().equals(objectId().orElse(null))) {
            return false;
        }
        if (query.principalName().isPresent() && !query.principalName().get().equals(principal().name())) {
            return false;
        }
        return true;
    }
}
