/*
 * Audit entry for one publication attempt, holding when it happened, which target it went to,
 * which object was involved and the resulting status.
 */
package jalnoren.pki.api.publication;

import java.time.Instant;

import jalnoren.pki.api.PkiId;

/**
 * Audit record of a publication attempt.
 */
public record PublicationRecord(
    PkiId publicationId,
    Instant time,
    PublicationTarget target,
    PkiId objectId,
    String objectKind,
    PublicationStatus status
) {

  /**
   * All six components are required; objectKind must be non-blank text, while the other checks
   * only reject null. A FAILED or SKIPPED attempt still needs a full target and object id.
   */
  public PublicationRecord {
    if (publicationId == null) throw new IllegalArgumentException("publicationId must not be null");
    if (time == null) throw new IllegalArgumentException("time must not be null");
    if (target == null) throw new IllegalArgumentException("target must not be null");
    if (objectId == null) throw new IllegalArgumentException("objectId must not be null");
    if (objectKind == null || objectKind.isBlank()) throw new IllegalArgumentException("objectKind must not be null/blank");
    if (status == null) throw new IllegalArgumentException("status must not be null");
  }
}
