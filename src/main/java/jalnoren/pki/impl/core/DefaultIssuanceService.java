/*
 * Issues end-entity credentials under a stored CA. issueEndEntity loads the issuer CA and requires
 * it to be ACTIVE with at least one credential. It then picks the CA credential matching the
 * framework's format and puts that certificate and the CA key reference into the command's
 * overrides. The rebuilt command goes to the framework's issuer backend, and the issued credential
 * is saved in the PkiStore before the bundle is returned. buildBundle reads a stored credential
 * back by id.
 */
package jalnoren.pki.impl.core;

import java.util.List;
import java.util.Objects;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.IssuanceService;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialBundle;
import jalnoren.pki.api.credential.CredentialStatus;
import jalnoren.pki.api.issuance.BundleCommand;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.issuance.ReissueCommand;
import jalnoren.pki.api.issuance.RenewCommand;
import jalnoren.pki.api.issuance.ReplaceCommand;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509Attributes;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.store.PkiStore;

/**
 * Conservative issuance service:
 * <ul>
 *   <li>Automatically provide issuer CA keyref and issuer certificate DER to framework backend</li>
 *   <li>Store issued credential</li>
 * </ul>
 */
public final class DefaultIssuanceService implements IssuanceService {

    private final PkiStore store;
    private final CredentialFramework framework;

    public DefaultIssuanceService(PkiStore store, CredentialFramework framework) {
	this.store = Objects.requireNonNull(store, "store");
	this.framework = Objects.requireNonNull(framework, "framework");
    }

    @Override
    public CredentialBundle issueEndEntity(IssueEndEntityCommand command) {
	Objects.requireNonNull(command, "command");

	// The lookup, state and credential checks all run before the backend is called, so an unknown,
	// non-ACTIVE or credential-less CA fails with PkiException and nothing is stored.
	var issuer = store.getCa(command.issuerCaId()).orElseThrow(() -> new PkiException("Issuer CA not found"));
	if (issuer.state() != CaState.ACTIVE) {
	    throw new PkiException("Issuer CA not ACTIVE");
	}
	if (issuer.caCredentials().isEmpty()) {
	    throw new PkiException("Issuer CA has no credentials");
	}
	var issuerCred = selectIssuerCredential(issuer, framework.formatId());

	AttributeSet enrichedOverrides = enrichOverrides(command.overrides(), issuerCred.encoded(),
		issuer.issuerKeyRef());
	// A new command is built because only the overrides change; issuer id, request, profile and
	// validity pass through as given.
	var enriched = new IssueEndEntityCommand(command.issuerCaId(), command.request(), command.profileId(),
		command.validityOverride(), enrichedOverrides);

	// The credential is stored only after the backend returns, so a failed issuance leaves nothing
	// in the store.
	var bundle = framework.issuerBackend().issueEndEntity(enriched);
	store.putCredential(bundle.credential());
	return bundle;
    }

    /**
     * Makes two passes over the CA credentials. The first returns the first non-null credential of
     * the given format whose status is ISSUED; only if there is none does the second return the
     * first one of that format in any status. For example, [X509 REVOKED, X509 ISSUED] yields the
     * second entry. Null entries are skipped, and no match for the format throws PkiException.
     */
    private static Credential selectIssuerCredential(CaRecord issuer, FormatId formatId) {
	Objects.requireNonNull(issuer, "issuer");
	Objects.requireNonNull(formatId, "formatId");

	// Prefer ISSUED credential for this format
	for (var c : issuer.caCredentials()) {
	    if (c == null)
		continue;
	    if (!formatId.equals(c.formatId()))
		continue;
	    if (c.status() == CredentialStatus.ISSUED)
		return c;
	}
	// Fallback: any credential for this format
	for (var c : issuer.caCredentials()) {
	    if (c == null)
		continue;
	    if (formatId.equals(c.formatId()))
		return c;
	}
	throw new PkiException("Issuer CA has no credential for formatId " + formatId.value());
    }

    /**
     * The CA material always wins: ISSUER_CERT_DER and ISSUER_KEYREF replace any caller value, so
     * the certificate is signed by the checked issuer CA's key. Other overrides are kept.
     */
    static AttributeSet enrichOverrides(AttributeSet overrides, EncodedObject issuerCertDer,
	    KeyRef issuerKeyRef) {
	Objects.requireNonNull(overrides, "overrides");
	Objects.requireNonNull(issuerCertDer, "issuerCertDer");
	Objects.requireNonNull(issuerKeyRef, "issuerKeyRef");

	// putAll runs before the two puts, which is what lets the issuer entries replace caller values
	// stored under the same ids.
	var b = SimpleAttributeSet.builder().putAll(overrides);
	b.put(BcX509Attributes.ISSUER_CERT_DER, new AttributeValue.BytesValue(issuerCertDer.bytes()));
	b.put(BcX509Attributes.ISSUER_KEYREF, new AttributeValue.StringValue(issuerKeyRef.value()));
	return b.build();
    }

    @Override
    public CredentialBundle renew(RenewCommand command) {
	Objects.requireNonNull(command, "command");
	throw new PkiException("Renew is not implemented in this runtime build");
    }

    @Override
    public CredentialBundle replace(ReplaceCommand command) {
	Objects.requireNonNull(command, "command");
	throw new PkiException("Replace is not implemented in this runtime build");
    }

    @Override
    public CredentialBundle reissue(ReissueCommand command) {
	Objects.requireNonNull(command, "command");
	throw new PkiException("Reissue is not implemented in this runtime build");
    }

    @Override
    public CredentialBundle buildBundle(BundleCommand command) {
	Objects.requireNonNull(command, "command");
	PkiId credId = command.credentialId();
	// An unknown credential id throws PkiException rather than returning an empty bundle.
	var leaf = store.getCredential(credId).orElseThrow(() -> new PkiException("Credential not found"));
	// Return leaf only; no chain is attached.
	return new CredentialBundle(leaf, List.of());
    }
}
