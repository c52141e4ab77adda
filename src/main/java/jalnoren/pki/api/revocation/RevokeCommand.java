package jalnoren.pki.api.revocation;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Command to revoke a credential.
 */
public record RevokeCommand(
    PkiId credentialId,
    RevocationReason reason,
    AttributeSet attributes
) {

  /**
   * The credential id, the reason and the attributes are all required; a null for any throws
   * IllegalArgumentException.
   */
  public RevokeCommand {
    if (credentialId == null) throw new IllegalArgumentException("credentialId must not be null");
    if (reason == null) throw new IllegalArgumentException("reason must not be null");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
