/*
 * Neutral form of a certification request after decoding. It carries a request id, the format it
 * came from, a subject reference, the encoded public key info, an optional requested validity and
 * profile id, and further attributes.
 */
package jalnoren.pki.api.request;

import java.util.Optional;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Parsed certification request as a neutral domain record.
 */
public record ParsedCertificationRequest(
    PkiId requestId,
    FormatId formatId,
    SubjectRef subjectRef,
    EncodedObject publicKeyInfo,
    Optional<Validity> requestedValidity,
    Optional<String> requestedProfileId,
    AttributeSet attributes
) {

  /**
   * Every component must be non-null, and the requested validity and profile id show absence
   * through Optional.empty(). Nothing ties formatId to any CertificationRequest. A
   * requestedProfileId may hold a blank string inside the Optional, unlike
   * CertificateProfile.profileId, which must be non-blank.
   */
  public ParsedCertificationRequest {
    if (requestId == null) throw new IllegalArgumentException("requestId must not be null");
    if (formatId == null) throw new IllegalArgumentException("formatId must not be null");
    if (subjectRef == null) throw new IllegalArgumentException("subjectRef must not be null");
    if (publicKeyInfo == null) throw new IllegalArgumentException("publicKeyInfo must not be null");
    if (requestedValidity == null) throw new IllegalArgumentException("requestedValidity must not be null");
    if (requestedProfileId == null) throw new IllegalArgumentException("requestedProfileId must not be null");
    if (attributes == null) throw new IllegalArgumentException("attributes must not be null");
  }
}
