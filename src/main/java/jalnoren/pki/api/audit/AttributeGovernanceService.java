package jalnoren.pki.api.audit;

import java.util.Optional;

import jalnoren.pki.api.attr.AttributeCatalogue;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;

/**
 * Central enforcement and audit pipeline for sensitive attribute access.
 *
 * <p><b>Normative:</b> GUI/CLI/API must use this service instead of accessing raw attribute storage directly.</p>
 */
public interface AttributeGovernanceService {

    /**
     * Read an attribute value with sensitivity enforcement and audit.
     *
     * @param catalogue attribute catalogue containing the definition
     * @param attributes attribute container
     * @param attributeId attribute id
     * @param context interactive access context
     * @return attribute value if present
     */
    Optional<AttributeValue> read(AttributeCatalogue catalogue, AttributeSet attributes, AttributeId attributeId, AccessContext context);

    /**
     * Write an attribute value with sensitivity enforcement and audit.
     *
     * @param catalogue attribute catalogue containing the definition
     * @param attributes attribute container
     * @param attributeId attribute id
     * @param value new value
     * @param context interactive access context
     * @return updated attribute set
     */
    AttributeSet write(AttributeCatalogue catalogue, AttributeSet attributes, AttributeId attributeId, AttributeValue value, AccessContext context);

    /**
     * Export an attribute as artifact payload with enforcement and audit.
     *
     * @param catalogue attribute catalogue containing the definition
     * @param attributes attribute container
     * @param attributeId attribute id
     * @param context interactive access context
     * @return exported value if present
     */
    Optional<AttributeValue> export(AttributeCatalogue catalogue, AttributeSet attributes, AttributeId attributeId, AccessContext context);

    /**
     * Use an attribute as derivation input with enforcement and audit.
     *
     * @param catalogue attribute catalogue containing the definition
     * @param attributes attribute container
     * @param attributeId attribute id
     * @param context interactive access context
     * @return resulting attribute set
     */
    AttributeSet derive(AttributeCatalogue catalogue, AttributeSet attributes, AttributeId attributeId, AccessContext context);
}
