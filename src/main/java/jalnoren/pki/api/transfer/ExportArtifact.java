package jalnoren.pki.api.transfer;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.PkiId;

/**
 * Reference to an export output.
 *
 * <p>The record points to an export artifact and must not be interpreted as a decoded payload.</p>
 *
 */
public record ExportArtifact(
		PkiId exportId,
		EncodedObject payload
) {

	/**
	 * Creates an export artifact reference.
	 *
	 * @param exportId export identifier
	 * @param payload encoded payload
	 */
	public ExportArtifact {
		// Both parts are required, so an artifact always carries an identifier and a payload.
		if(exportId == null)
			throw new IllegalArgumentException("exportId must not be null");
		if(payload == null)
			throw new IllegalArgumentException("payload must not be null");
	}
}
