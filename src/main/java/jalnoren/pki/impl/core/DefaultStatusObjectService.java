/*
 * Produces and reads status objects, such as CRLs, for an ACTIVE CA. generate adds the CA's
 * last-listed credential and its key reference to the caller's attributes. For CRL requests it
 * also adds the decimal serials of revoked certificates issued by that CA. The framework's status
 * object generator builds the object from these attributes, and the result is saved in the store.
 * getLatest and list read one CA's stored objects and filter them in memory.
 */
package jalnoren.pki.impl.core;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.StatusObjectService;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.revocation.RevocationReason;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectQuery;
import jalnoren.pki.api.status.StatusObjectType;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509Attributes;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.store.PkiStore;

public final class DefaultStatusObjectService implements StatusObjectService {

    private static final Logger LOG = Logger.getLogger(DefaultStatusObjectService.class.getName());

    /**
     * Attribute id under which all revoked serials reach the generator as a single multi-valued
     * entry.
     */
    private static final AttributeId CRL_REVOKED_SERIAL = new AttributeId("urn:jalnoren:pki:x509:crl:revoked");

    private final PkiStore store;
    private final CredentialFramework framework;

    public DefaultStatusObjectService(PkiStore store, CredentialFramework framework) {
	this.store = Objects.requireNonNull(store, "store");
	this.framework = Objects.requireNonNull(framework, "framework");
    }

    @Override
    public StatusObject generate(StatusObjectGenerateCommand command) {
	if (command == null) {
	    throw new IllegalArgumentException("command must not be null");
	}

	CaRecord ca = store.getCa(command.issuerCaId())
		.orElseThrow(() -> new PkiException("Issuer CA not found"));
	if (ca.state() != CaState.ACTIVE) {
	    throw new PkiException("Issuer CA not ACTIVE");
	}
	if (ca.caCredentials().isEmpty()) {
	    throw new PkiException("Issuer CA has no credentials");
	}

	// Wire issuer material into hook attributes
	Credential issuerCred = ca.caCredentials().get(ca.caCredentials().size() - 1);
	var b = SimpleAttributeSet.builder();
	b.putAll(command.attributes());
	b.put(BcX509Attributes.ISSUER_CERT_DER,
		new AttributeValue.BytesValue(issuerCred.encoded().bytes()));
	b.put(BcX509Attributes.ISSUER_KEYREF,
		new AttributeValue.StringValue(ca.issuerKeyRef().value()));

	// Fill revoked snapshot for CRL
	if (command.type() == StatusObjectType.CRL) {
	    List<AttributeValue> revoked = new ArrayList<>();
	    List<RevokedRecord> revs = store.listRevocations();
	    for (RevokedRecord rr : revs) {
		// Records marked REMOVE_FROM_CRL are left out, and so are records whose credential is
		// missing from the store or belongs to a different CA.
		if (rr.reason() == RevocationReason.REMOVE_FROM_CRL) {
		    continue;
		}
		Optional<Credential> credOpt = store.getCredential(rr.credentialId());
		if (credOpt.isEmpty()) {
		    continue;
		}
		Credential cred = credOpt.get();
		if (!command.issuerCaId().equals(cred.issuerRef().caId())) {
		    continue;
		}
		try {
		    // The serial is read by parsing the stored encoding as an X.509 certificate. A
		    // credential that fails to parse is logged at FINE and left off the CRL instead of
		    // failing the whole generation.
		    var h = new X509CertificateHolder(cred.encoded().bytes());
		    BigInteger serial = h.getSerialNumber();
		    // Decimal, as Credential.serial holds it, so serials past the long range are kept.
		    revoked.add(new AttributeValue.StringValue(serial.toString()));
		} catch (Exception ex) {
		    LOG.log(Level.FINE, "malformed credential ignored", ex);
		}
	    }
	    // One multi-valued entry: the builder's put would keep only the last serial.
	    if (!revoked.isEmpty()) {
		// With no revoked serials the attribute is absent rather than present as an empty list.
		b.putAll(new SimpleAttributeSet(List.of(new SimpleAttributeSet.Entry(CRL_REVOKED_SERIAL, revoked))));
	    }
	}

	// The command is rebuilt only to carry the wired attributes; issuer id, type and format pass
	// through unchanged.
	var wired = new StatusObjectGenerateCommand(command.issuerCaId(), command.type(), command.formatId(), b.build());
	StatusObject obj = framework.statusObjectGenerator().generate(wired);
	store.putStatusObject(obj);
	return obj;
    }

    @Override
    public Optional<StatusObject> getLatest(PkiId issuerCaId, StatusObjectType type) {
	if (issuerCaId == null) {
	    throw new IllegalArgumentException("issuerCaId must not be null");
	}
	if (type == null) {
	    throw new IllegalArgumentException("type must not be null");
	}
	List<StatusObject> all = store.listStatusObjects(issuerCaId);
	// Keeps objects of the requested type and returns the one with the greatest thisUpdate, or
	// empty when there are none.
	return all.stream()
		.filter(o -> o.type() == type)
		.max(Comparator.comparing(StatusObject::thisUpdate));
    }

    @Override
    public List<StatusObject> list(StatusObjectQuery query) {
	if (query == null) {
	    throw new IllegalArgumentException("query must not be null");
	}
	List<StatusObject> all = store.listStatusObjects(query.issuerCaId());
	return all.stream().filter(o -> {
	    if (query.type().isPresent() && query.type().get() != o.type()) {
		return false;
	    }
	    // Uses the same half-open window as revocation search, applied to thisUpdate: createdAfter
	    // is inclusive and createdBefore is exclusive.
	    if (query.createdAfter().isPresent() && o.thisUpdate().isBefore(query.createdAfter().get())) {
		return false;
	    }
	    if (query.createdBefore().isPresent() && !o.thisUpdate().isBefore(query.createdBefore().get())) {
		return false;
	    }
	    return true;
	}).toList();
    }
}
