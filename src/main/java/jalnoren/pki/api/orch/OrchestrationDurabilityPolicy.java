package jalnoren.pki.api.orch;

/**
 * Persistence policy for workflow state records.
 */
public enum OrchestrationDurabilityPolicy {

    /**
     * Records MUST NOT survive restart; any in-flight operation MUST be aborted on recovery.
     */
    STRICT_ABORT_ON_RESTART,

    /**
     * Records survive restart but only to the minimum extent required to resume safely.
     */
    DURABLE_MIN_STATE,

    /**
     * Records survive restart and payload is stored encrypted.
     */
    DURABLE_ENCRYPTED_STATE
}
