package jalnoren.pki.api.audit;

/**
 * Result of the access decision policy for an attribute access.
 *
 * <p><b>Normative:</b> implementations must return a stable decision for identical inputs.</p>
 */
public enum AccessDecision {

    /** Access is allowed. */
    ALLOW,

    /** Access is denied. */
    DENY
}
