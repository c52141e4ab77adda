package jalnoren.pki.api.attr;

/**
 * Stable identifier for an attribute definition.
 */
public record AttributeId(String value) {
  public AttributeId {
    // Whitespace-only ids are refused like empty ones.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("value must not be null/blank");
    }
  }
}
