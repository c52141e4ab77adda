package jalnoren.pki.api.attr;

/**
 * Declared value type for an attribute.
 *
 * <p>This is a semantic type (what the attribute means), not necessarily the concrete ASN.1 form.</p>
 */
public enum AttributeValueType {
  /**
   * STRING through BYTES match the five AttributeValue variants; the remaining types have no
   * variant of their own.
   */
  STRING,
  BOOLEAN,
  INTEGER,
  INSTANT,
  BYTES,
  OID,
  DN,
  GENERAL_NAME,
  KEY_INFO,
  STRUCT
}
