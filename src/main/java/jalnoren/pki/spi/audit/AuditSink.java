package jalnoren.pki.spi.audit;

import jalnoren.pki.api.audit.AuditEvent;

/**
 * Being functional, a sink can be given as a lambda.
 */
@FunctionalInterface
public interface AuditSink {

    /**
     * Records an audit event.
     *
     * @param event audit event
     */
    void record(AuditEvent event);
}
