package jalnoren.pki.api;

/** Identifier of the input/output format of a bundle or imported object. */
public record FormatId(String value) {
  public FormatId {
    // Whitespace-only values are refused as well as empty ones.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("value must not be null/blank");
    }
  }
}
