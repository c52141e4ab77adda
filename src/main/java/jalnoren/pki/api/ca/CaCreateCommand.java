package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Create a new CA.
 *
 * @param formatId target format id
 * @param subjectRef subject reference
 * @param profileId profile id
 * @param keyRef optional key reference
 * @param attributes operation attributes
 */
public record CaCreateCommand(
        FormatId formatId,
        SubjectRef subjectRef,
        String profileId,
        Optional<KeyRef> keyRef,
        AttributeSet attributes) {

    /**
     * Every component is required; the command only checks presence and does not interpret any
     * values.
     */
    public CaCreateCommand {
        if (formatId == null) {
            throw new IllegalArgumentException("formatId must not be null");
        }
        if (subjectRef == null) {
            throw new IllegalArgumentException("subjectRef must not be null");
        }
        // The profile id must contain a non-whitespace character; isBlank rejects both "" and "
        // ".
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("profileId must not be null/blank");
        }
        // keyRef is an Optional and still must not be null; pass Optional.empty() when no key is
        // specified.
        if (keyRef == null) {
            throw new IllegalArgumentException("keyRef must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
