package jalnoren.pki.api.status;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.PkiId;

/**
 * Query parameters for status object listing.
 *
 * <p>The query structures a request and must not be interpreted as cryptographic selection logic.</p>
 *
 */
public record StatusObjectQuery(
		PkiId issuerCaId,
		Optional<StatusObjectType> type,
		Optional<Instant> createdAfter,
		Optional<Instant> createdBefore
) {

	/**
	 * Creates a query.
	 *
	 * @param issuerCaId issuer CA identifier
	 * @param type optional status object type filter
	 * @param createdAfter optional lower time bound
	 * @param createdBefore optional upper time bound
	 */
	public StatusObjectQuery(
			PkiId issuerCaId,
			Optional<StatusObjectType> type,
			Optional<Instant> createdAfter,
			Optional<Instant> createdBefore
	) {
		// The issuer is mandatory. Every listing is scoped to exactly one issuer CA.
		if(issuerCaId == null)
			throw new IllegalArgumentException("issuerCaId must not be null");
		// An absent filter must be Optional.empty(). A null Optional is rejected, so code reading
		// the fields never needs a null check.
		if((type == null) || (createdAfter == null) || (createdBefore == null))
			throw new IllegalArgumentException("optional fields must not be null");
		// This is an explicit canonical constructor, so every component must be assigned here, and
		// only after validation has passed.
		this.issuerCaId = issuerCaId;
		this.type = type;
		this.createdAfter = createdAfter;
		this.createdBefore = createdBefore;
	}
}
