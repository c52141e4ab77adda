package jalnoren.pki.api.credential;

import java.util.List;

import jalnoren.pki.api.EncodedObject;

/**
 * Portable issuance output bundle to support direct artifact delivery (mail/deploy/file) without server-side persistence
 * dependence.
 * 
 * Examples: PKCS#12 p12 plus optional chain, X.509 credential plus additional objects (CRLs, OCSP responses), issuer
 * encodes to p12/pfx.
 */

public record CredentialBundle(
		Credential credential,						// Credential result from issuance
		List<EncodedObject> supportingObjects		// Additional encoded objects to include in the bundle
) {
	
	/**
	 * The list may be empty but not null. It is stored as passed, not copied, and its elements are
	 * not checked for null.
	 */
	public CredentialBundle {
	    if (credential == null) {
	        throw new IllegalArgumentException("credential must not be null");
	    }

	    if (supportingObjects == null) {
	        throw new IllegalArgumentException("supportingObjects must not be null");
	    }
	}
	
}
