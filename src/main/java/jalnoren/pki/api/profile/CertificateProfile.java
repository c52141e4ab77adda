/*
 * Describes a certificate profile: its id, the format it applies to, a display name, which
 * attributes are required or optional, an optional validity cap and whether it is active.
 */
package jalnoren.pki.api.profile;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.attr.AttributeId;

/**
 * Certificate profile descriptor.
 */
public record CertificateProfile(
    String profileId,
    FormatId formatId,
    String displayName,
    List<AttributeId> requiredAttributes,
    List<AttributeId> optionalAttributes,
    Optional<Duration> maxValidity,
    boolean active
) {

  /**
   * Strings must be non-blank and every reference must be non-null, so a missing validity cap must
   * be Optional.empty() rather than null. The attribute lists may be empty or even overlap, and
   * active is a primitive, so it can't be null.
   */
  public CertificateProfile {
    if (profileId == null || profileId.isBlank()) throw new IllegalArgumentException("profileId must not be null/blank");
    if (formatId == null) throw new IllegalArgumentException("formatId must not be null");
    if (displayName == null || displayName.isBlank()) throw new IllegalArgumentException("displayName must not be null/blank");
    if (requiredAttributes == null) throw new IllegalArgumentException("requiredAttributes must not be null");
    if (optionalAttributes == null) throw new IllegalArgumentException("optionalAttributes must not be null");
    if (maxValidity == null) throw new IllegalArgumentException("maxValidity must not be null");
  }
}
