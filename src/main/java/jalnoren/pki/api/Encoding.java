package jalnoren.pki.api;

/** Raw encoding hint for imported/exported objects. */
public enum Encoding {
  /**
   * Describes only the byte form; importCredential takes the format separately as a FormatId.
   */
  DER,
  PEM,

  /**
   * For formats that are not strictly ASN.1/PEM (e.g., PKCS#12).
   */
  BINARY
}
