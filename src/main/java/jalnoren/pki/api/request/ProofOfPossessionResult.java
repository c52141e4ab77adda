/*
 * Outcome of a proof-of-possession check: a status plus optional details.
 */
package jalnoren.pki.api.request;

import java.util.Optional;

public record ProofOfPossessionResult(
    ProofOfPossessionStatus status,
    Optional<String> details
) {

  /**
   * details must be Optional.empty() rather than null when there is nothing to add.
   */
  public ProofOfPossessionResult {
    if (status == null) throw new IllegalArgumentException("status must not be null");
    if (details == null) throw new IllegalArgumentException("details must not be null");
  }
}
