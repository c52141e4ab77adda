package jalnoren.pki.api.issuance;

import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.request.ParsedCertificationRequest;

/**
 * Issue/sign an end-entity credential when signing occurs inside this deployment.
 * <p>
 * This command models parameters; it does not represent transport payloads. Enrollment payloads MUST be normalized by
 * enrollment protocol handlers before invoking this operation.
 */

public record IssueEndEntityCommand(PkiId issuerCaId                   // Issuer CA (or delegated internal signer)
		, ParsedCertificationRequest request                      // Canonical request envelope
		, String profileId                                        // Required profile identifier
		, Optional<Validity> validityOverride                     // Optional requested validity; issuer/profile may ignore/deny
		, AttributeSet overrides                                  // Optional overrides; profiles decide whether allowed
) {

	/**
	 * All components are required. Optional-looking inputs are expressed through Optional or the
	 * attribute set, never through null.
	 */
	public IssueEndEntityCommand {
	    if (issuerCaId == null) {
	        throw new IllegalArgumentException("issuerCaId must not be null");
	    }
	    
	    if (request == null) {
	        throw new IllegalArgumentException("request must not be null");
	    }
	    
	    // The profile id must have visible content, because issuance always runs under a named
	    // profile.
	    if (profileId == null || profileId.isBlank()) {
	        throw new IllegalArgumentException("profileId must not be null/blank");
	    }
	    
	    // Use Optional.empty() when no validity is requested. A present value can still be ignored
	    // or denied by the issuer or profile.
	    if (validityOverride == null) {
	        throw new IllegalArgumentException("validityOverride must not be null");
	    }
	    
	    // The overrides must be non-null even when none are requested.
	    if (overrides == null) {
	        throw new IllegalArgumentException("overrides must not be null");
	    }
	}
	
}
