package jalnoren.pki.api.ca;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Import an existing CA.
 *
 * <p><b>Normative:</b> import must remain unambiguous and must not perform silent key binding changes.</p>
 *
 * @param formatId target format id
 * @param subjectRef subject reference
 * @param profileId profile id
 * @param keyRef key reference (required for import)
 * @param existingCaCredential existing CA credential material
 * @param attributes operation attributes
 */
public record CaImportCommand(
        FormatId formatId,
        SubjectRef subjectRef,
        String profileId,
        KeyRef keyRef,
        EncodedObject existingCaCredential,
        AttributeSet attributes) {

    /**
     * Unlike the create command, every field here is mandatory, including the existing credential
     * material.
     */
    public CaImportCommand {
        if (formatId == null) {
            throw new IllegalArgumentException("formatId must not be null");
        }
        if (subjectRef == null) {
            throw new IllegalArgumentException("subjectRef must not be null");
        }
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("profileId must not be null/blank");
        }
        // Import takes a plain KeyRef rather than an Optional, so an import without an explicit
        // key fails at construction instead of a key being chosen later.
        if (keyRef == null) {
            throw new IllegalArgumentException("keyRef must not be null");
        }
        // The credential's encoding is not inspected here; only its presence is checked.
        if (existingCaCredential == null) {
            throw new IllegalArgumentException("existingCaCredential must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }
    }
}
