/*
 * Command naming the credential to put on hold, plus extra attributes.
 */
package jalnoren.pki.api.revocation;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Command to put a credential on hold.
 */
public record HoldCommand(
    PkiId credentialId,
    AttributeSet attributes
) {

  /**
   * Both fields are required, so an attribute set must be passed even when there is nothing extra.
   */
  public HoldCommand {
    if (credentialId == null) throw new IllegalArgumentException("credentialId must not be null");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
