package jalnoren.pki.api.transfer;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.credential.CredentialStatus;

/**
 * Query object describing what to export.
 *
 * <p>The record structures export selection and must not be interpreted as real export operation.</p>
 *
 */
public record ExportQuery(
		Optional<PkiId> issuerCaId,
		Optional<SubjectRef> subjectRef,
		Optional<Instant> issuedAfter,
		Optional<Instant> issuedBefore,
		Optional<CredentialStatus> status
) {

	/**
	 * Creates an export query.
	 *
	 * @param issuerCaId optional issuer CA identifier
	 * @param subjectRef optional subject reference
	 * @param issuedAfter optional lower time bound
	 * @param issuedBefore optional upper time bound
	 * @param status optional credential status filter
	 */
	public ExportQuery(
			Optional<PkiId> issuerCaId,
			Optional<SubjectRef> subjectRef,
			Optional<Instant> issuedAfter,
			Optional<Instant> issuedBefore,
			Optional<CredentialStatus> status
	) {
		// Every filter is optional, so the only rule is that absence is expressed as
		// Optional.empty(). With all five empty, nothing in this record narrows the selection.
		if((issuerCaId == null) || (subjectRef == null) || (issuedAfter == null) || (issuedBefore == null) || (status == null))
			throw new IllegalArgumentException("optional fields must not be null");
		// This is an explicit canonical constructor, so all five components must be assigned. An
		// omitted assignment would not compile.
		this.issuerCaId = issuerCaId;
		this.subjectRef = subjectRef;
		this.issuedAfter = issuedAfter;
		this.issuedBefore = issuedBefore;
		this.status = status;
	}
}
