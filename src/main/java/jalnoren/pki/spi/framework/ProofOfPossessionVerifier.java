package jalnoren.pki.spi.framework;

import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionResult;

/**
 * Verifies proof-of-possession as part of request intake.
 */
public interface ProofOfPossessionVerifier {

    /**
     * Verifies proof of possession for the given parsed request.
     *
     * @param req the parsed certification request
     * @param policy the verification policy
     * @return the proof-of-possession result
     */
    ProofOfPossessionResult verify(ParsedCertificationRequest req, VerificationPolicy policy);
}
