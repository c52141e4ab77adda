/*
 * Names a publication destination by type and id, with an attribute set for further details.
 */
package jalnoren.pki.api.publication;

import jalnoren.pki.api.attr.AttributeSet;

/**
 * Target definition for publication.
 */
public record PublicationTarget(
    PublicationTargetType type,
    String targetId,
    AttributeSet attributes
) {

  /**
   * targetId must be non-blank; the attribute set must not be null, but its content is not checked
   * here.
   */
  public PublicationTarget {
    if (type == null) throw new IllegalArgumentException("type must not be null");
    if (targetId == null || targetId.isBlank()) throw new IllegalArgumentException("targetId must not be null/blank");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
