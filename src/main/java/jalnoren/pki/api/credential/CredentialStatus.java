package jalnoren.pki.api.credential;

/**
 * Non-lifecycle credential state (issued, revoked, expired). Event-driven notifications remain lifecycle service.
 */

public enum CredentialStatus {
    /**
     * Adding a constant affects every exhaustive switch over this enum.
     */
    ISSUED,
    REVOKED,
    EXPIRED
}
