package jalnoren.pki.api;

/** Reference to the issuing CA. */
public record IssuerRef(PkiId caId) {
  public IssuerRef {
    // A reference without a CA id is refused at construction.
    if (caId == null) {
      throw new IllegalArgumentException("caId must not be null");
    }
  }
}
