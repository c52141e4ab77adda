package jalnoren.pki.api;

/**
 * Opaque representation of a subject identity (X.500 name, URI, email, etc.).
 *
 * <p>Provider implementations decide the concrete textual/structured representation.</p>
 */
public record SubjectRef(String value) {
  public SubjectRef {
    // Only null and blank are refused; the text format is left to providers.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("value must not be null/blank");
    }
  }
}
