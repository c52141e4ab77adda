package jalnoren.pki.api.credential;

import java.time.Instant;
import java.util.Optional;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;

/**
 * CredentialQuery provides a minimal, provider-agnostic predicate set for listing or iterating credentials. Adapters
 * MAY support a subset. Unsupported fields MUST fail early and adapters SHOULD report supported capabilities.
 */

public record CredentialQuery(
		Optional<FormatId> formatId,
		Optional<PkiId> issuerCaId,
		Optional<SubjectRef> subjectRef,
		Optional<String> profileId,
		Optional<CredentialStatus> status,
		Optional<PkiId> publicKeyId,
		Optional<Instant> validAt
) {
	
	/**
	 * Every filter is an Optional: pass Optional.empty() to leave a field unset. Null is rejected
	 * with one shared message that does not name the field.
	 */
	public CredentialQuery {
	    if (formatId == null 
	    		|| issuerCaId == null 
	    		|| subjectRef == null 
	    		|| profileId == null 
	    		|| status == null 
	    		|| publicKeyId == null 
	    		|| validAt == null) {
	        throw new IllegalArgumentException("optional fields must not be null");
	    }
	}
	
}
