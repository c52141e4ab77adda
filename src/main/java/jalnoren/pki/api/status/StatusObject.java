package jalnoren.pki.api.status;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;

/**
 * Metadata record for a status object instance.
 *
 * <p>The record models management-plane metadata.</p>
 *
 */
public record StatusObject(
		PkiId statusObjectId,
		FormatId formatId,
		PkiId issuerCaId,
		StatusObjectType type,
		Instant thisUpdate,
		Optional<Instant> nextUpdate,
		EncodedObject encoded,
		AttributeSet attributes
) {

	/**
	 * Creates status object metadata.
	 *
	 * @param statusObjectId status object identifier
	 * @param formatId format identifier
	 * @param issuerCaId issuer CA identifier
	 * @param type status object type
	 * @param thisUpdate issuance timestamp
	 * @param nextUpdate next update timestamp, if present
	 * @param encoded encoded payload
	 * @param attributes attribute set
	 */
	public StatusObject {
		// Every component is required, so a constructed instance never holds null. The checks run
		// in declaration order, and the first null found decides the message.
		if(statusObjectId == null)
			throw new IllegalArgumentException("statusObjectId must not be null");
		if(formatId == null)
			throw new IllegalArgumentException("formatId must not be null");
		if(issuerCaId == null)
			throw new IllegalArgumentException("issuerCaId must not be null");
		if(type == null)
			throw new IllegalArgumentException("type must not be null");
		if(thisUpdate == null)
			throw new IllegalArgumentException("thisUpdate must not be null");
		// A missing next update must be passed as Optional.empty(). Passing null is rejected even
		// though the value is optional.
		if(nextUpdate == null)
			throw new IllegalArgumentException("nextUpdate must not be null");
		if(encoded == null)
			throw new IllegalArgumentException("encoded must not be null");
		if(attributes == null)
			throw new IllegalArgumentException("attributes must not be null");
	}
}
