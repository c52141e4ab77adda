package jalnoren.pki.api.audit;

import jalnoren.pki.api.attr.AttributeDefinition;

/**
 * Policy decision point (PDP) for attribute access.
 *
 * <p><b>Normative:</b> decision must be deterministic for identical inputs.</p>
 */
@FunctionalInterface
public interface AttributeAccessController {

    /**
     * Decide whether access should be allowed.
     *
     * @param definition attribute definition
     * @param action access action
     * @param context access context
     * @return decision
     */
    AccessDecision decide(AttributeDefinition definition, AccessAction action, AccessContext context);
}
