/*
 * Records a credential's revocation inside a CA: which credential, when, why, and with what extra
 * attributes.
 */
package jalnoren.pki.api.revocation;

import java.time.Instant;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Revocation record stored in a CA.
 */
public record RevokedRecord(
    PkiId credentialId,
    Instant revocationTime,
    RevocationReason reason,
    AttributeSet attributes
) {

  /**
   * All four fields must be non-null; revocationTime is not compared with any clock, so past and
   * future times both pass.
   */
  public RevokedRecord {
    if (credentialId == null) throw new IllegalArgumentException("credentialId must not be null");
    if (revocationTime == null) throw new IllegalArgumentException("revocationTime must not be null");
    if (reason == null) throw new IllegalArgumentException("reason must not be null");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
