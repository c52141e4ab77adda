package jalnoren.pki.api;

import jalnoren.pki.api.credential.CredentialBundle;
import jalnoren.pki.api.issuance.BundleCommand;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.issuance.ReissueCommand;
import jalnoren.pki.api.issuance.RenewCommand;
import jalnoren.pki.api.issuance.ReplaceCommand;

/**
 * Issues certificates (end-entities) and optionally returns newly generated key material.
 *
 * <p>Operations that generate private keys are explicit and must be authorized and audited accordingly.</p>
 */
public interface IssuanceService {

  /**
   * Every issuing method returns a bundle that may carry newly generated private keys, so each
   * call needs authorization and audit.
   */
  CredentialBundle issueEndEntity(IssueEndEntityCommand command);

  CredentialBundle renew(RenewCommand command);

  CredentialBundle replace(ReplaceCommand command);

  CredentialBundle reissue(ReissueCommand command);

  /**
   * Builds a deployment bundle (selected certificates, chain, CRL/OCSP references, optional trust anchor).
   */
  CredentialBundle buildBundle(BundleCommand command);
}
