package jalnoren.pki.api.issuance;

import java.util.Optional;

import jalnoren.pki.api.PkiId;

/**
 * Build a portable bundle for a previously persisted credential. This is used when bundle assembly occurs after
 * persistence.
 */

public record BundleCommand(
		PkiId credentialId,							// Credential ID to bundle
		Optional<PkiId> preferredTrustAnchorId,		// Preferred trust anchor for chain construction
		Optional<String> compatibilityProfileId		// Profile used for bundle encoding options
) {
	
	/**
	 * The credential is not looked up here. Both preferences use Optional.empty() for "no
	 * preference", and null is rejected.
	 */
	public BundleCommand {
	    if (credentialId == null) {
	        throw new IllegalArgumentException("credentialId must not be null");
	    }

	    if (preferredTrustAnchorId == null) {
	        throw new IllegalArgumentException("preferredTrustAnchorId must not be null");
	    }

	    if (compatibilityProfileId == null) {
	        throw new IllegalArgumentException("compatibilityProfileId must not be null");
	    }
	}
	
}
