package jalnoren.pki.api;

import java.time.Instant;

/**
 * Validity period of a credential or request: {@code notBefore} up to {@code notAfter}.
 */
public record Validity(Instant notBefore, Instant notAfter) {

  /**
   * Both instants are required.
   */
  public Validity {
    if (notBefore == null) throw new IllegalArgumentException("notBefore must not be null");
    if (notAfter == null) throw new IllegalArgumentException("notAfter must not be null");
  }
}
