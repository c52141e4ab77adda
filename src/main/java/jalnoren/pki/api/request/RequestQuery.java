/*
 * Filters stored certification requests by format, subject, creation window and profile id, with
 * each criterion optional.
 */
package jalnoren.pki.api.request;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.SubjectRef;

public record RequestQuery(
    Optional<FormatId> formatId,
    Optional<SubjectRef> subjectRef,
    Optional<Instant> createdAfter,
    Optional<Instant> createdBefore,
    Optional<String> profileId
) {

  /**
   * All five criteria must be non-null Optionals; createdAfter and createdBefore are not compared
   * with each other.
   */
  public RequestQuery {
    if (formatId == null || subjectRef == null || createdAfter == null || createdBefore == null || profileId == null) {
      throw new IllegalArgumentException("optional fields must not be null");
    }
  }
}
