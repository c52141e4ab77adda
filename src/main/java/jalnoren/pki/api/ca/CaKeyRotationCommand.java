package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Rotate CA key material.
 *
 * @param caId CA id
 * @param newKeyRef new key reference (if explicit)
 * @param issuerCaId issuer CA id
 * @param attributes operation attributes
 */
public record CaKeyRotationCommand(
        PkiId caId,
        Optional<KeyRef> newKeyRef,
        Optional<PkiId> issuerCaId,
        AttributeSet attributes) {

    /**
     * Both Optionals must be non-null; Optional.empty() means the value was not given.
     */
    public CaKeyRotationCommand {
        if (caId == null) {
            throw new IllegalArgumentException("caId must not be null");
        }
        if (newKeyRef == null) {
            throw new IllegalArgumentException("newKeyRef must not be null");
        }
        // Whether an empty issuer id fits the CA being rotated is not checked here.
        if (issuerCaId == null) {
            throw new IllegalArgumentException("issuerCaId must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
