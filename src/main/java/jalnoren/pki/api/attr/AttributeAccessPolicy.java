/*
 * Holds the audit flags and allowed export targets that AttributeDefinition requires.
 */
package jalnoren.pki.api.attr;

import java.util.Set;

public record AttributeAccessPolicy(boolean auditOnAllow, boolean auditOnDeny, Set<AttributeExportTarget> exportTargets) {

  public AttributeAccessPolicy {
    // Only null is refused; an empty set passes.
    if (exportTargets == null) {
      throw new IllegalArgumentException("exportTargets must not be null");
    }
  }
}
