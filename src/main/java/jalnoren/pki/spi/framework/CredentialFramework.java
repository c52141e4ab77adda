package jalnoren.pki.spi.framework;

import jalnoren.pki.api.FormatId;

/**
 * A framework implementation that provides request parsing, issuance, and status handling for a given {@link FormatId}.
 */
public interface CredentialFramework {

    /**
     * @return the framework identifier
     */
    FormatId formatId();

    /**
     * @return the framework request parser
     */
    CertificationRequestParser requestParser();

    /**
     * @return the framework proof-of-possession verifier
     */
    ProofOfPossessionVerifier proofOfPossessionVerifier();

    /**
     * @return the framework issuance backend adapter
     */
    CredentialIssuerBackend issuerBackend();

    /**
     * @return the framework status object generator
     */
    StatusObjectGenerator statusObjectGenerator();

    /**
     * @return the framework attribute mapper
     */
    FrameworkAttributeMapper attributeMapper();

}
