package jalnoren.pki.api.transfer;

import jalnoren.pki.api.attr.AttributeSet;

/**
 * Import conflict handling policy.
 *
 * <p>The record models transfer-plane policies and must not be interpreted as cryptographic validation rules.</p>
 *
 */
public record ImportPolicy(
		boolean allowOverwrite,
		boolean validateBeforeImport,
		AttributeSet attributes
) {

	/**
	 * Creates an import policy.
	 *
	 * @param allowOverwrite whether overwriting is allowed
	 * @param validateBeforeImport whether validation is required before import
	 * @param attributes attribute set
	 */
	public ImportPolicy {
		// Only the attribute set is checked. The two flags are primitive booleans and cannot be
		// null.
		if(attributes == null)
			throw new IllegalArgumentException("attributes must not be null");
	}
}
