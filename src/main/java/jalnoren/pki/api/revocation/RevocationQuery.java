/*
 * Filters revocation records by issuing CA id, reason and revocation time window.
 */
package jalnoren.pki.api.revocation;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.PkiId;

/**
 * Query filter for revocation records.
 */
public record RevocationQuery(
    Optional<PkiId> issuerCaId,
    Optional<RevocationReason> reason,
    Optional<Instant> revokedAfter,
    Optional<Instant> revokedBefore
) {

  /**
   * Each criterion that is not set must be Optional.empty() rather than null; the two time bounds
   * are not compared.
   */
  public RevocationQuery {
    if (issuerCaId == null || reason == null || revokedAfter == null || revokedBefore == null) {
      throw new IllegalArgumentException("optional fields must not be null");
    }
  }
}
