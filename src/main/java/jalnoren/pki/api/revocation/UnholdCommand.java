/*
 * Command naming the credential to release from hold, plus extra attributes; it has the same shape
 * as HoldCommand.
 */
package jalnoren.pki.api.revocation;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Command to release a credential from hold.
 */
public record UnholdCommand(
    PkiId credentialId,
    AttributeSet attributes
) {

  /**
   * Both fields must be non-null, as in HoldCommand.
   */
  public UnholdCommand {
    if (credentialId == null) throw new IllegalArgumentException("credentialId must not be null");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
