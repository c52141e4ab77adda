/*
 * The ten reasons a credential can be revoked, from unspecified to AA compromise.
 */
package jalnoren.pki.api.revocation;

/**
 * Revocation reasons.
 */
public enum RevocationReason {
  UNSPECIFIED,
  KEY_COMPROMISE,
  CA_COMPROMISE,
  AFFILIATION_CHANGED,
  SUPERSEDED,
  CESSATION_OF_OPERATION,
  CERTIFICATE_HOLD,
  REMOVE_FROM_CRL,
  PRIVILEGE_WITHDRAWN,
  AA_COMPROMISE
}
