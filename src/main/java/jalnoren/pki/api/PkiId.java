package jalnoren.pki.api;

/**
 * Stable identifier for persisted PKI entities (CAs, certificates, requests, revocations, etc.).
 *
 * <p>Provider implementations must preserve the string value as-is.</p>
 */
public record PkiId(String value) {
  public PkiId {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("value must not be null/blank");
    }
  }

  @Override
  public String toString() {
    return this.value;
  }
}
