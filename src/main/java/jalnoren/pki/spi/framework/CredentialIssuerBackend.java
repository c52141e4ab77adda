package jalnoren.pki.spi.framework;

import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialBundle;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;

/**
 * Framework-facing backend abstraction that issues credentials.
 */
public interface CredentialIssuerBackend {

    /**
     * Issues a credential bundle for an end-entity certificate request.
     *
     * @param cmd the end-entity issuance command
     * @return a credential bundle
     */
    CredentialBundle issueEndEntity(IssueEndEntityCommand cmd);

    /**
     * Issues an intermediate CA credential.
     *
     * @param cmd the intermediate CA issuance command
     * @return the issued credential
     */
    Credential issueIntermediateCertificate(IntermediateCertIssueCommand cmd);
}
