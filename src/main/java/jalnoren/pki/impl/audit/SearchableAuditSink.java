package jalnoren.pki.impl.audit;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;

/**
 * Optional extension for audit sink implementations that can be searched by
 * query and looked up by event id.
 */
interface SearchableAuditSink {
	/**
	 * Package-private extension used alongside AuditSink when callers need query and id lookup.
	 */
	List<AuditEvent> search(AuditQuery query);
	Optional<AuditEvent> getById(PkiId eventId);
}
