/*
 * Result of a publication attempt: published, skipped or failed.
 */
package jalnoren.pki.api.publication;

public enum PublicationStatus {
  PUBLISHED,
  SKIPPED,
  FAILED
}
