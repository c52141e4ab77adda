package jalnoren.pki.api.audit;

/**
 * Minimal action vocabulary for attribute access governance.
 *
 * <p><b>Normative:</b> values must be stable strings for policy and audit correlation.</p>
 */
public enum AccessAction {

    /** Read an attribute value. */
    READ,

    /** Write/modify an attribute value. */
    WRITE,

    /** Include/export an attribute as part of an artifact export operation. */
    EXPORT,

    /** Use an attribute as a derivation input (for example token templates). */
    DERIVE
}
