/*
 * Filters publication history by target type, a time window and object kind.
 */
package jalnoren.pki.api.publication;

import java.time.Instant;
import java.util.Optional;

/**
 * Query filter for publication history.
 */
public record PublicationQuery(
    Optional<PublicationTargetType> targetType,
    Optional<Instant> after,
    Optional<Instant> before,
    Optional<String> objectKind
) {

  /**
   * Every field is an Optional and must not be null; the constructor does not compare after with
   * before.
   */
  public PublicationQuery {
    if (targetType == null || after == null || before == null || objectKind == null) {
      throw new IllegalArgumentException("optional fields must not be null");
    }
  }
}
