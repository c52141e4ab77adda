package jalnoren.pki.api.publication;

/**
 * Outcome of one publication call.
 */
public record PublicationResult(PublicationRecord record) {

  public PublicationResult {
    if (record == null) throw new IllegalArgumentException("record must not be null");
  }
}
