package jalnoren.pki.api.issuance;

import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Renew a prior credential.
 *
 * Renewal is determinative when performed under the same profile and policy binding.
 */

public record RenewCommand(
		PkiId existingCredentialId,				// Existing credential identifier
		Optional<Validity> validityOverride,	// Optional validity override if profile permits
		AttributeSet overrides					// Optional overrides; profiles decide whether allowed
) {
	
	/**
	 * The existing credential is not looked up or status-checked here.
	 */
	public RenewCommand {
	    if (existingCredentialId == null) {
	        throw new IllegalArgumentException("existingCredentialId must not be null");
	    }

	    // Use Optional.empty() when no validity change is requested; null is rejected.
	    if (validityOverride == null) {
	        throw new IllegalArgumentException("validityOverride must not be null");
	    }

	    // The overrides must be non-null even when none are requested.
	    if (overrides == null) {
	        throw new IllegalArgumentException("overrides must not be null");
	    }
	}
	
}
