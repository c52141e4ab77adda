package jalnoren.pki.api.policy;

import java.util.List;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Result of a policy evaluation.
 *
 * @param decisionId        correlation id (propagate into trace and audits)
 * @param status            decision status
 * @param messages          human-readable messages (for UI/logs)
 * @param appliedOverrides  attributes that were modified/derived by the policy (audit trail)
 */
public record PolicyDecision(
    PkiId decisionId,
    PolicyDecisionStatus status,
    List<String> messages,
    AttributeSet appliedOverrides
) {

  /**
   * Every component is mandatory, and a null throws IllegalArgumentException rather than
   * NullPointerException. Empty messages and an empty override set are accepted, so callers pass
   * those instead of null.
   */
  public PolicyDecision {
    if (decisionId == null) throw new IllegalArgumentException("decisionId must not be null");
    if (status == null) throw new IllegalArgumentException("status must not be null");
    if (messages == null) throw new IllegalArgumentException("messages must not be null");
    if (appliedOverrides == null) throw new IllegalArgumentException("appliedOverrides must not be null");
  }
}
