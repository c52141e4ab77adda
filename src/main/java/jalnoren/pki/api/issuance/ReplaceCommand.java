package jalnoren.pki.api.issuance;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.request.ParsedCertificationRequest;

/**
 * Replace is "issue new" that formally supersedes an existing credential. This is an issuance operation; revocation is
 * optional and performed via explicit revoke operations.
 *
 * - If you’re talking about the ownership of logical credential identity (root certs, revocation semantics, replace/
 *   supersede history, issuance ordering), that belongs in persistence/orchestration.
 * - If you’re talking about active usage / signing / ephemeral handles, that belongs in session/service.
 * - If you’re just querying or deriving something without mutating issuer state, that belongs in a manager.
 */

public record ReplaceCommand(
		PkiId existingCredentialId,			// Credential to replace (semantic binding)
		ParsedCertificationRequest newRequest,	// New request (often the mechanism for key change)
		String profileId,					// Required binding to an issuance profile
		AttributeSet overrides				// Optional policy overrides gated by profile/ policy
) {
	
	/**
	 * The existing credential is not looked up here, and no revocation is implied. Superseding is
	 * recorded by issuance, and revocation stays a separate operation.
	 */
	public ReplaceCommand {
	    if (existingCredentialId == null) {
	        throw new IllegalArgumentException("existingCredentialId must not be null");
	    }

	    // A replacement always carries a new request, which is how a key change reaches issuance.
	    if (newRequest == null) {
	        throw new IllegalArgumentException("newRequest must not be null");
	    }

	    // Like issuance, replacement requires a profile id with visible content.
	    if (profileId == null || profileId.isBlank()) {
	        throw new IllegalArgumentException("profileId must not be null/blank");
	    }

	    // The overrides must be non-null even when none apply.
	    if (overrides == null) {
	        throw new IllegalArgumentException("overrides must not be null");
	    }
	}
	
}
