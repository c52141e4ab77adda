package jalnoren.pki.api.credential;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.IssuerRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * A credential is a principal-bound artifact representing an asserted identity or authorization. Credentials MAY be
 * issued by a CA (PKI credentials) or may be externally provided (IdP assertions, tokens). This interface model
 * normalizes them into one abstraction with a format identifier.
 * 
 * Credentials are not intrinsically PKI-dependent. X.509 is one credential format.
 */

public record Credential(
		PkiId credentialId,				// Stable ID for this credential record
		FormatId formatId,				// e.g., "x509", "saml2", "oidc"
        IssuerRef issuerRef,			// Provider or issuer (may be CA ID, IdP ID, etc.)
        SubjectRef subjectRef,			// Principal identity for that format (email/account/cert subject)
        Validity validity,				// Validity period of the credential
        String serialOrUniqueId,		// X.509 serial (when applicable) or uniqueId
        PkiId publicKeyId,				// Public key identifier bound to the credential
        String profileId,				// Effective profile used at issuance
        CredentialStatus status,		// Issued, revoked, expired... (non-lifecycle orchestration)
        EncodedObject encoded,			// Canonical encoding (e.g., DER certificate)
        AttributeSet attributes			// secure attribute set linked to this credential
) {
	
	/**
	 * Every component is required, so a Credential is never partially populated. The checks run in
	 * declaration order, and the first missing component is the one reported.
	 */
	public Credential {
	    if (credentialId == null) {
	        throw new IllegalArgumentException("credentialId must not be null");
	    }

	    if (formatId == null) {
	        throw new IllegalArgumentException("formatId must not be null");
	    }

	    if (issuerRef == null) {
	        throw new IllegalArgumentException("issuerRef must not be null");
	    }
	    
	    if (subjectRef == null) {
	        throw new IllegalArgumentException("subjectRef must not be null");
	    }
	    
	    if (validity == null) {
	        throw new IllegalArgumentException("validity must not be null");
	    }

	    // isBlank rejects both the empty string and whitespace-only values, so a serial or unique
	    // id always has visible content.
	    if (serialOrUniqueId == null || serialOrUniqueId.isBlank()) {
	        throw new IllegalArgumentException("serialOrUniqueId must not be null/blank");
	    }

	    if (publicKeyId == null) {
	        throw new IllegalArgumentException("publicKeyId must not be null");
	    }

	    // The profile that was in effect at issuance must be recorded, with the same non-blank
	    // rule as the serial.
	    if (profileId == null || profileId.isBlank()) {
	        throw new IllegalArgumentException("profileId must not be null/blank");
	    }

	    if (status == null) {
	        throw new IllegalArgumentException("status must not be null");
	    }

	    if (encoded == null) {
	        throw new IllegalArgumentException("encoded must not be null");
	    }
	    
	    // A credential with no attributes still needs a non-null set.
	    if (attributes == null) {
	        throw new IllegalArgumentException("attributes must not be null");
	    }
	}
	
}
