/*
 * Front door for certification requests: fingerprint hashes the raw encoding, parse and
 * proof-of-possession checks go to the CredentialFramework, and store and get go through the
 * PkiStore. The expected order is parse, then verifyProofOfPossession, then store, because the
 * check and the store step both take the ParsedCertificationRequest that parse returns. Every
 * public method rejects a null argument with IllegalArgumentException before any collaborator is
 * called.
 */
package jalnoren.pki.impl.core;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import jalnoren.pki.api.CertificationRequestService;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionResult;
import jalnoren.pki.api.request.RequestQuery;
import jalnoren.pki.api.request.RequestStorePolicy;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.store.PkiStore;

public final class DefaultCertificationRequestService implements CertificationRequestService {

    private final PkiStore store;
    private final CredentialFramework framework;

    public DefaultCertificationRequestService(PkiStore store, CredentialFramework framework) {
	this.store = Objects.requireNonNull(store, "store");
	this.framework = Objects.requireNonNull(framework, "framework");
    }

    @Override
    public PkiId fingerprint(CertificationRequest request) {
	if (request == null) {
	    throw new IllegalArgumentException("request must not be null");
	}
	try {
	    // The id is "req:" followed by the lowercase hex of the SHA-256 digest of the encoded
	    // bytes, so it is always 4 + 64 = 68 characters long and equal encodings give equal ids.
	    // Any failure here, including a null encoding, is rethrown as PkiException.
	    var md = MessageDigest.getInstance("SHA-256");
	    var d = md.digest(request.encoded().bytes());
	    return new PkiId("req:" + HexFormat.of().formatHex(d));
	} catch (Exception ex) {
	    throw new PkiException("Fingerprinting failed", ex);
	}
    }

    @Override
    public ParsedCertificationRequest parse(CertificationRequest request) {
	if (request == null) {
	    throw new IllegalArgumentException("request must not be null");
	}
	// Parsing is done entirely by the framework's parser, so the parsed form and its requestId
	// come from the backend.
	return framework.requestParser().parse(request);
    }

    @Override
    public ProofOfPossessionResult verifyProofOfPossession(ParsedCertificationRequest parsed,
	    VerificationPolicy policy) {
	if (parsed == null) {
	    throw new IllegalArgumentException("parsed must not be null");
	}
	if (policy == null) {
	    throw new IllegalArgumentException("policy must not be null");
	}
	return framework.proofOfPossessionVerifier().verify(parsed, policy);
    }

    @Override
    public PkiId store(ParsedCertificationRequest parsed, RequestStorePolicy policy) {
	if (parsed == null) {
	    throw new IllegalArgumentException("parsed must not be null");
	}
	if (policy == null) {
	    throw new IllegalArgumentException("policy must not be null");
	}
	// Only STORE_ALWAYS writes to the store. Under any other policy the request's own id is still
	// returned, so a later get with that id may come back empty.
	if (policy == RequestStorePolicy.STORE_ALWAYS) {
	    store.putRequest(parsed);
	}
	return parsed.requestId();
    }

    @Override
    public Optional<ParsedCertificationRequest> get(PkiId requestId) {
	if (requestId == null) {
	    throw new IllegalArgumentException("requestId must not be null");
	}
	return store.getRequest(requestId);
    }

    @Override
    public List<ParsedCertificationRequest> search(RequestQuery query) {
	if (query == null) {
	    throw new IllegalArgumentException("query must not be null");
	}
	// The query is checked first, so a null query still fails with IllegalArgumentException rather
	// than with this PkiException.
	throw new PkiException(
		"Request search is not supported by the PkiStore SPI (no request listing); use get(requestId) instead");
    }
}
