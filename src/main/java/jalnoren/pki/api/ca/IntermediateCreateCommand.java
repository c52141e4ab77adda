package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Create a new intermediate CA issued by a selected parent CA.
 *
 * @param formatId target format id
 * @param issuerCaId parent CA id
 * @param subjectRef subject reference
 * @param profileId certificate profile id
 * @param keyRef optional key reference
 * @param attributes operation attributes
 */
public record IntermediateCreateCommand(
        FormatId formatId,
        PkiId issuerCaId,
        SubjectRef subjectRef,
        String profileId,
        Optional<KeyRef> keyRef,
        AttributeSet attributes) {

    /**
     * This matches the CaCreateCommand checks, except that a parent CA id is mandatory here.
     */
    public IntermediateCreateCommand {
        if (formatId == null) {
            throw new IllegalArgumentException("formatId must not be null");
        }
        if (issuerCaId == null) {
            throw new IllegalArgumentException("issuerCaId must not be null");
        }
        if (subjectRef == null) {
            throw new IllegalArgumentException("subjectRef must not be null");
        }
        // The profile id must contain a non-whitespace character; isBlank rejects whitespace-only
        // values.
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("profileId must not be null/blank");
        }
        // keyRef is an Optional that must itself be non-null; use Optional.empty() when no key is
        // specified.
        if (keyRef == null) {
            throw new IllegalArgumentException("keyRef must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
