package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Roll over a CA.
 *
 * @param caId CA id
 * @param issuerCaId issuer CA id (required for intermediate CA)
 * @param requestedValidity requested validity override
 * @param attributes operation attributes
 */
public record CaRolloverCommand(
        PkiId caId,
        Optional<PkiId> issuerCaId,
        Optional<Validity> requestedValidity,
        AttributeSet attributes) {

    /**
     * Only presence is checked; the record has no CA kind to validate against.
     */
    public CaRolloverCommand {
        if (caId == null) {
            throw new IllegalArgumentException("caId must not be null");
        }
        // An empty issuerCaId is accepted here for any CA, even though an intermediate CA needs
        // one.
        if (issuerCaId == null) {
            throw new IllegalArgumentException("issuerCaId must not be null");
        }
        // Optional.empty() means no validity override was requested; null is rejected.
        if (requestedValidity == null) {
            throw new IllegalArgumentException("requestedValidity must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
