package jalnoren.pki.api.status;

/**
 * Type classification for status objects.
 *
 * <p>The type identifies the logical category of a status object and must not be interpreted as cryptographic policy.</p>
 *
 */
public enum StatusObjectType {

	/**
	 * Certificate revocation list (CRL).
	 */
	CRL,

	/**
	 * Delta CRL.
	 */
	DELTA_CRL,

	/**
	 * OCSP-related status payload.
	 */
	OCSP,

	/**
	 * Custom revocation list.
	 */
	REVOCATION_LIST
}
