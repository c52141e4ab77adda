/*
 * The three outcomes a policy evaluation can report: allow, deny, or allow with modifications.
 */
package jalnoren.pki.api.policy;

public enum PolicyDecisionStatus {
  ALLOW,
  DENY,
  ALLOW_WITH_MODIFICATIONS
}
