/*
 * Possible states of a proof-of-possession check on a request.
 */
package jalnoren.pki.api.request;

public enum ProofOfPossessionStatus {
  VERIFIED,
  NOT_PRESENT,
  FAILED,
  NOT_SUPPORTED
}
