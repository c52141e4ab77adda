package jalnoren.pki.impl.audit;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.api.audit.AuditService;

/**
 * Optional extension for audit sink implementations that can be searched by
 * query and looked up by event id. Such a sink is an {@link AuditService}.
 */
interface SearchableAuditSink extends AuditService {
	/**
	 * Package-private extension used alongside AuditSink when callers need query and id lookup.
	 */
	List<AuditEvent> search(AuditQuery query);
	Optional<AuditEvent> getById(PkiId eventId);

	@Override
	default Optional<AuditEvent> get(PkiId eventId) {
		return getById(eventId);
	}
}
