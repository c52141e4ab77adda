package jalnoren.pki.api.status;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Command to generate a new status object instance.
 *
 * <p>The command models management-plane input and must not be interpreted as cryptographic configuration.</p>
 *
 */
public record StatusObjectGenerateCommand(
		PkiId issuerCaId,
		StatusObjectType type,
		FormatId formatId,
		AttributeSet attributes
) {

	/**
	 * Creates a generate command.
	 *
	 * @param issuerCaId issuer CA identifier
	 * @param type status object type
	 * @param formatId format identifier
	 * @param attributes attribute set
	 */
	public StatusObjectGenerateCommand {
		// All four inputs are required. A null is rejected with IllegalArgumentException rather
		// than NullPointerException, which matches the other records in this API.
		if(issuerCaId == null)
			throw new IllegalArgumentException("issuerCaId must not be null");
		if(type == null)
			throw new IllegalArgumentException("type must not be null");
		if(formatId == null)
			throw new IllegalArgumentException("formatId must not be null");
		if(attributes == null)
			throw new IllegalArgumentException("attributes must not be null");
	}
}
