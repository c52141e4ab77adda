package jalnoren.pki.api.issuance;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.request.ParsedCertificationRequest;

/**
 * Inputs to issue an end-entity credential asserted by the issuer. This is a canonical command surface; profiles
 * constrain applicability. Enrollment protocols MUST be normalized into this canonical model.
 * <p>
 * Note on extensions/profile refinement: - preferred source: request attributes - issuer decides which attributes to
 * apply (policy/profile) - request is supplied via ParsedCertificationRequest
 * <p>
 * Issuer realization is explicit: - this API returns an unsigned issuance plan (credential material + TBS bytes). -
 * signing MUST be performed by an issuer signing abstraction.
 *
 */

public record IssuanceInputs(PkiId issuerCaId                     // CA credential identifier of the issuer
		, ParsedCertificationRequest request                      // Canonical request envelope
		, String profileId                                        // Applied issuance profile identifier (e.g., QCP-n)
		, AttributeSet requestedOverrides                         // Optional overrides; profiles decide whether allowed
) {
	
	/**
	 * Only presence and non-blankness are checked here. Whether the profile accepts this request
	 * or these overrides is decided later by the issuer.
	 */
	public IssuanceInputs {
	    if (issuerCaId == null) {
	        throw new IllegalArgumentException("issuerCaId must not be null");
	    }

	    if (request == null) {
	        throw new IllegalArgumentException("request must not be null");
	    }

	    // isBlank also rejects whitespace-only identifiers, so a profile id always has visible
	    // content.
	    if (profileId == null || profileId.isBlank()) {
	        throw new IllegalArgumentException("profileId must not be null/blank");
	    }

	    // The overrides are optional in meaning only. The reference itself must be non-null even
	    // when nothing is overridden.
	    if (requestedOverrides == null) {
	        throw new IllegalArgumentException("requestedOverrides must not be null");
	    }
	}
	
}
