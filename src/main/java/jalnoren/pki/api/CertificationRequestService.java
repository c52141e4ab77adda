/*
 * Declares the handling of certification requests. A raw request is fingerprinted or parsed, and
 * the parsed form is then fed into proof-of-possession checks and into storage. The stored PkiId
 * is later used by get, which returns an empty Optional when nothing matches.
 */
package jalnoren.pki.api;

import java.util.List;
import java.util.Optional;

import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionResult;
import jalnoren.pki.api.request.RequestQuery;
import jalnoren.pki.api.request.RequestStorePolicy;

/**
 * Stores and parses incoming certification requests (client-provided or uploaded), including proof-of-possession.
 */
public interface CertificationRequestService {

  /**
   * Works on the raw request, so an ID can be obtained before any parsing.
   */
  PkiId fingerprint(CertificationRequest request);

  ParsedCertificationRequest parse(CertificationRequest request);

  ProofOfPossessionResult verifyProofOfPossession(ParsedCertificationRequest parsed, VerificationPolicy policy);

  PkiId store(ParsedCertificationRequest parsed, RequestStorePolicy policy);

  Optional<ParsedCertificationRequest> get(PkiId requestId);

  List<ParsedCertificationRequest> search(RequestQuery query);
}
