/*
 * Pairs a decision id with a list of trace steps; the compact constructor rejects a null id or a
 * null list, but an empty list is accepted.
 */
package jalnoren.pki.api.policy;

import java.util.List;

import jalnoren.pki.api.PkiId;

/**
 * Explainability trace.
 */
public record PolicyTrace(
    PkiId decisionId,
    List<PolicyTraceStep> steps
) {

  public PolicyTrace {
    if (decisionId == null) throw new IllegalArgumentException("decisionId must not be null");
    if (steps == null) throw new IllegalArgumentException("steps must not be null");
  }
}
