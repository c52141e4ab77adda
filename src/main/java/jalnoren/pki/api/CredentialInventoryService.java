package jalnoren.pki.api;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialQuery;
import jalnoren.pki.api.credential.CredentialStatus;

/**
 * Query and lookup API for issued credentials and their metadata.
 */
public interface CredentialInventoryService {

  Optional<Credential> get(PkiId credentialId);

  /**
   * Issuer and serial together give at most one credential; the serial is passed as hex text.
   */
  Optional<Credential> findByIssuerSerial(PkiId issuerCaId, String serialHex);

  /**
   * One public key may be certified more than once, so this returns a list.
   */
  List<Credential> listByPublicKeyId(PkiId publicKeyId);

  List<Credential> search(CredentialQuery query);

  /**
   * Computes effective status (active/expired/revoked/suspended/unknown).
   */
  CredentialStatus computeStatus(PkiId credentialId, Instant now);
}
