package jalnoren.pki.api;

/**
 * Provider-scoped reference to key material (HSM label, KMS id, file id, etc.).
 *
 * <p>The framework must not assume how the underlying key is stored.</p>
 */
public record KeyRef(String value) {
  public KeyRef {
    // The value is opaque here; only null and blank strings are refused.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("value must not be null/blank");
    }
  }
}
