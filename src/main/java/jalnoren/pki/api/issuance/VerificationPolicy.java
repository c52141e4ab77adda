package jalnoren.pki.api.issuance;

import java.util.Optional;

/**
 * Normalized pre-issuance checks. If compatibilityProfileId is present, this policy MUST be refined deterministically;
 * otherwise behavior is implementation profile defined and SHOULD be documented.
 */

public record VerificationPolicy(
		boolean requireProofOfPossession,					// If true, require proof-of-possession (signature) when supported
		Optional<String> compatibilityProfileId				// Provenance only: external compatibility class profile identifier
) {
	
	/**
	 * Only the Optional needs checking, because the primitive boolean cannot be null. An empty
	 * profile id leaves the refinement implementation-defined.
	 */
	public VerificationPolicy {
	    if (compatibilityProfileId == null) {
	        throw new IllegalArgumentException("compatibilityProfileId must not be null");
	    }
	}
	
}
