package jalnoren.pki.api;

import jalnoren.pki.api.issuance.IssuanceInputs;
import jalnoren.pki.api.policy.PolicyDecision;
import jalnoren.pki.api.policy.PolicyTrace;
import jalnoren.pki.api.revocation.RevocationInputs;

/**
 * Applies and evaluates policies across the platform (issuance, revocation, access), and provides explanations.
 */
public interface PolicyService {

  PolicyDecision evaluateIssuance(IssuanceInputs inputs);

  PolicyDecision evaluateRevocation(RevocationInputs inputs);

  /**
   * Takes only a trace id, not the original inputs, so the trace is looked up rather than
   * recomputed.
   */
  PolicyTrace explain(PkiId traceId);
}
