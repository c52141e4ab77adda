package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Issue a CA certificate for an intermediate CA.
 *
 * @param formatId credential format id
 * @param issuerCaId issuer CA id
 * @param subjectCaId subject CA id
 * @param profileId certificate profile id
 * @param requestedValidity requested validity override
 * @param attributes operation attributes
 */
public record IntermediateCertIssueCommand(
        FormatId formatId,
        PkiId issuerCaId,
        PkiId subjectCaId,
        String profileId,
        Optional<Validity> requestedValidity,
        AttributeSet attributes) {

    /**
     * The issuer and subject CA ids are both required. Nothing here rejects them being the same
     * id.
     */
    public IntermediateCertIssueCommand {
        if (formatId == null) {
            throw new IllegalArgumentException("formatId must not be null");
        }
        if (issuerCaId == null) {
            throw new IllegalArgumentException("issuerCaId must not be null");
        }
        if (subjectCaId == null) {
            throw new IllegalArgumentException("subjectCaId must not be null");
        }
        // The profile id must contain a non-whitespace character; isBlank rejects both "" and "
        // ".
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("profileId must not be null/blank");
        }
        // Pass Optional.empty() when no validity override is requested; null is rejected.
        if (requestedValidity == null) {
            throw new IllegalArgumentException("requestedValidity must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
