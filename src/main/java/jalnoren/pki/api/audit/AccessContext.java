package jalnoren.pki.api.audit;

import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;

/**
 * Who accesses what, and why: the context of an audited access.
 *
 * @param principal actor identity
 * @param purpose   purpose of use
 * @param objectId  object accessed, if any
 * @param formatId  format of the object, if any
 */
public record AccessContext(
    Principal principal,
    Purpose purpose,
    Optional<PkiId> objectId,
    Optional<FormatId> formatId
) {

  /**
   * All four are required; an absent object or format is Optional.empty().
   */
  public AccessContext {
    if (principal == null) throw new IllegalArgumentException("principal must not be null");
    if (purpose == null) throw new IllegalArgumentException("purpose must not be null");
    if (objectId == null) throw new IllegalArgumentException("objectId must not be null");
    if (formatId == null) throw new IllegalArgumentException("formatId must not be null");
  }
}
