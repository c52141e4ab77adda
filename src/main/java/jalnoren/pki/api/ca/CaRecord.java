package jalnoren.pki.api.ca;

import java.util.List;

import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.credential.Credential;

/**
 * Persisted CA record.
 *
 * @param caId CA id
 * @param kind CA kind
 * @param state CA state
 * @param issuerKeyRef issuer key reference
 * @param subjectRef subject reference
 * @param caCredentials credential chain carrier for this CA
 */
public record CaRecord(
        PkiId caId,
        CaKind kind,
        CaState state,
        KeyRef issuerKeyRef,
        SubjectRef subjectRef,
        List<Credential> caCredentials) {

    /**
     * Every component is required for every CA kind; nothing ties kind or state to other fields.
     */
    public CaRecord {
        if (caId == null) {
            throw new IllegalArgumentException("caId must not be null");
        }
        if (kind == null) {
            throw new IllegalArgumentException("kind must not be null");
        }
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        // The issuer key reference is required for ROOT records as well as for INTERMEDIATE ones.
        if (issuerKeyRef == null) {
            throw new IllegalArgumentException("issuerKeyRef must not be null");
        }
        if (subjectRef == null) {
            throw new IllegalArgumentException("subjectRef must not be null");
        }
        // Only the list reference is checked. An empty list passes, and its elements are not
        // checked for null.
        if (caCredentials == null) {
            throw new IllegalArgumentException("caCredentials must not be null");
        }
    }
}
