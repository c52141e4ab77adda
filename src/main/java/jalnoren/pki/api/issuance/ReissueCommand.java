package jalnoren.pki.api.issuance;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Reissue differs from renew in that it may authorize generating a new keypair and binding it to the same logical
 * subject (typical scenario: new key from HSM). Whether this is allowed is profile/policy defined.
 */

public record ReissueCommand(
		PkiId issuanceRecordId,				// Prior issuance record identifier (authoritative binding)
		AttributeSet overrides				// Optional policy overrides gated by profile/ policy
) {
	
	/**
	 * The prior issuance record is not resolved here. Only the presence of its id and of the
	 * overrides is enforced.
	 */
	public ReissueCommand {
	    if (issuanceRecordId == null) {
	        throw new IllegalArgumentException("issuanceRecordId must not be null");
	    }

	    // The overrides must be non-null even when none apply.
	    if (overrides == null) {
	        throw new IllegalArgumentException("overrides must not be null");
	    }
	}
	
}
