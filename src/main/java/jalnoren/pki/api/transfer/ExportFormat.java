package jalnoren.pki.api.transfer;

/**
 * Export output format selector.
 *
 * <p>The enum models transfer-plane format selection and must not be interpreted as cryptographic profile configuration.</p>
 *
 */
public enum ExportFormat {

	/**
	 * PEM bundle.
	 */
	PEM_BUNDLE,

	/**
	 * DER data.
	 */
	DER,

	/**
	 * Binary archive.
	 */
	BINARY_ARCHIVE
}
