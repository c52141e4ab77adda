package jalnoren.pki.api.audit;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.PkiId;

/**
 * Persisted and searchable audit log service.
 */
public interface AuditService {

    /**
     * Record an audit event.
     *
     * @param event audit event
     */
    void record(AuditEvent event);

    /**
     * Search audit events.
     *
     * @param query query
     * @return matching events in deterministic order
     */
    List<AuditEvent> search(AuditQuery query);

    /**
     * Get one audit event by id.
     *
     * @param eventId event id
     * @return event if found
     */
    Optional<AuditEvent> get(PkiId eventId);
}
