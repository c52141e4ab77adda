/*
 * Records one rule's outcome, with free-form notes, as one step of a policy trace.
 */
package jalnoren.pki.api.policy;

import java.util.List;

public record PolicyTraceStep(
    String ruleId,
    String outcome,
    List<String> notes
) {

  /**
   * Rule id and outcome must contain non-whitespace text; notes may be empty but not null, and the
   * list elements themselves are not checked.
   */
  public PolicyTraceStep {
    if (ruleId == null || ruleId.isBlank()) throw new IllegalArgumentException("ruleId must not be null/blank");
    if (outcome == null || outcome.isBlank()) throw new IllegalArgumentException("outcome must not be null/blank");
    if (notes == null) throw new IllegalArgumentException("notes must not be null");
  }
}
