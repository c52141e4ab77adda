/*
 * Wraps an encoded certification request together with the format id that says how to read it.
 */
package jalnoren.pki.api.request;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;

public record CertificationRequest(
    FormatId formatId,
    EncodedObject encoded
) {

  /**
   * Both fields are required; the encoded content itself is not inspected.
   */
  public CertificationRequest {
    if (formatId == null) throw new IllegalArgumentException("formatId must not be null");
    if (encoded == null) throw new IllegalArgumentException("encoded must not be null");
  }
}
