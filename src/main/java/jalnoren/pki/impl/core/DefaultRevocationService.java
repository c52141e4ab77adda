/*
 * Records revocation state for stored credentials in the PkiStore. revoke, hold and unhold each
 * confirm the credential exists, then write a RevokedRecord stamped with the current time. The
 * record's reason is the command's reason for revoke, CERTIFICATE_HOLD for hold and
 * REMOVE_FROM_CRL for unhold. get reads one record by credential id, and search filters the full
 * revocation list in memory.
 */
package jalnoren.pki.impl.core;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.RevocationService;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.revocation.HoldCommand;
import jalnoren.pki.api.revocation.RevocationQuery;
import jalnoren.pki.api.revocation.RevocationReason;
import jalnoren.pki.api.revocation.RevokeCommand;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.revocation.UnholdCommand;
import jalnoren.pki.spi.store.PkiStore;

public final class DefaultRevocationService implements RevocationService {

    private final PkiStore store;

    public DefaultRevocationService(PkiStore store) {
	this.store = Objects.requireNonNull(store, "store");
    }

    @Override
    public RevokedRecord revoke(RevokeCommand command) {
	Objects.requireNonNull(command, "command");
	// The lookup result is discarded; the call exists only so an unknown credential id fails with
	// PkiException before any record is written.
	store.getCredential(command.credentialId()).orElseThrow(() -> new PkiException("Credential not found"));
	var rr = new RevokedRecord(command.credentialId(), Instant.now(), command.reason(),
		command.attributes());
	store.putRevocation(rr);
	return rr;
    }

    @Override
    public RevokedRecord hold(HoldCommand command) {
	Objects.requireNonNull(command, "command");
	store.getCredential(command.credentialId()).orElseThrow(() -> new PkiException("Credential not found"));
	var rr = new RevokedRecord(command.credentialId(), Instant.now(),
		RevocationReason.CERTIFICATE_HOLD, command.attributes());
	store.putRevocation(rr);
	return rr;
    }

    @Override
    public RevokedRecord unhold(UnholdCommand command) {
	Objects.requireNonNull(command, "command");
	store.getCredential(command.credentialId()).orElseThrow(() -> new PkiException("Credential not found"));
	// Unhold writes a further record marked REMOVE_FROM_CRL rather than deleting anything; the
	// status object service skips records with this reason when it builds CRLs.
	var rr = new RevokedRecord(command.credentialId(), Instant.now(),
		RevocationReason.REMOVE_FROM_CRL, command.attributes());
	store.putRevocation(rr);
	return rr;
    }

    @Override
    public Optional<RevokedRecord> get(PkiId credentialId) {
	Objects.requireNonNull(credentialId, "credentialId");
	return store.getRevocation(credentialId);
    }

    @Override
    public List<RevokedRecord> search(RevocationQuery query) {
	Objects.requireNonNull(query, "query");

	List<RevokedRecord> all = store.listRevocations();
	return all.stream().filter(r -> {
	    if (query.reason().isPresent() && query.reason().get() != r.reason())
		return false;
	    // The time window is half-open: revokedAfter is inclusive and revokedBefore is exclusive,
	    // so a record revoked exactly at revokedBefore is dropped.
	    if (query.revokedAfter().isPresent() && r.revocationTime().isBefore(query.revokedAfter().get()))
		return false;
	    if (query.revokedBefore().isPresent() && !r.revocationTime().isBefore(query.revokedBefore().get()))
		return false;
	    // The issuer filter runs last and costs one store lookup per record still passing. Records
	    // whose credential is no longer stored are excluded.
	    if (query.issuerCaId().isPresent()) {
		Optional<Credential> cOpt = store.getCredential(r.credentialId());
		if (cOpt.isEmpty())
		    return false;
		var issuerId = cOpt.get().issuerRef().caId();
		return query.issuerCaId().get().equals(issuerId);
	    }
	    return true;
	}).toList();
    }
}
