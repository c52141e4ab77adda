package jalnoren.pki.api.ca;

/**
 * Lifecycle state of a CA instance.
 */
public enum CaState {

    /**
     * CA is active for new issuance operations.
     */
    ACTIVE,

    /**
     * CA is retired and should not be used for new issuance.
     */
    RETIRED,

    /**
     * CA is considered compromised and must not be used for new issuance.
     */
    COMPROMISED,

    /**
     * CA is disabled and must not be used for new issuance.
     */
    DISABLED
}
