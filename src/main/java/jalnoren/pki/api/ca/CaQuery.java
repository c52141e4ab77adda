package jalnoren.pki.api.ca;

import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.SubjectRef;

/**
 * Minimal CA query filter.
 *
 * @param kind optional kind filter
 * @param state optional state filter
 * @param formatId optional format filter
 * @param subjectRef optional subject filter (opaque comparison)
 */
public record CaQuery(
        Optional<CaKind> kind,
        Optional<CaState> state,
        Optional<FormatId> formatId,
        Optional<SubjectRef> subjectRef) {

    /**
     * Every filter must be an Optional and never null; Optional.empty() leaves that field
     * unfiltered.
     */
    public CaQuery {
        if (kind == null || state == null || formatId == null || subjectRef == null) {
            throw new IllegalArgumentException("optional fields must not be null");
        }
    }
}
