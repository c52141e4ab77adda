/*
 * Manages certificate authorities kept in a PkiStore. It creates self-signed roots by building an
 * X.509 certificate with Bouncy Castle and signing it through the signing bus. It imports roots
 * given as DER, and creates intermediates by handing an enriched command to the framework's issuer
 * backend. Every create or import writes both the credential and the CA record to the store. Root
 * and credential ids come from SHA-256 of the certificate bytes; intermediate ids come from the
 * issuer id plus the subject DN. Root signing blocks the caller: the signer submits work to the
 * bus and polls until it finishes or signingTtl runs out. Rollover and key rotation always throw.
 */
package jalnoren.pki.impl.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import jalnoren.pki.api.CaService;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.IssuerRef;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.api.ca.CaCreateCommand;
import jalnoren.pki.api.ca.CaImportCommand;
import jalnoren.pki.api.ca.CaKeyRotationCommand;
import jalnoren.pki.api.ca.CaKind;
import jalnoren.pki.api.ca.CaQuery;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaRolloverCommand;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.ca.IntermediateCreateCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialStatus;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509Attributes;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.store.PkiStore;
import jalnoren.pki.util.async.AsyncState;
import jalnoren.pki.util.async.AsyncStatus;

/**
 * Default runtime-backed implementation of {@link CaService}.
 *
 * <p>
 * This implementation supports:
 * <ul>
 *   <li><b>Root CA creation</b> (self-signed) when the provided {@link KeyRef} resolves to a public key.</li>
 *   <li><b>Root CA import</b> of an existing certificate in {@link Encoding#DER} form.</li>
 *   <li><b>Intermediate CA creation</b> (issued by an existing ACTIVE CA).</li>
 *   <li>CA state management and registry listing/reads (backed by {@link PkiStore}).</li>
 * </ul>
 *
 * <p>
 * <b>External crypto and long-running operations:</b></p>
 *
 * <p>
 * Signing goes through {@link PkiSigningBus}; this class does not access
 * private keys directly.
 * </p>
 */
public final class DefaultCaService implements CaService {

	private static final Logger LOG = Logger.getLogger(DefaultCaService.class.getName());

	private final PkiStore store;
	private final CredentialFramework framework;
	/**
	 * Turns a KeyRef into DER SubjectPublicKeyInfo. It supplies the root's public key and the
	 * intermediate's subject SPKI.
	 */
	private final PublicKeyInfoResolver publicKeyResolver;

	private final PkiSigningBus signingBus;
	/**
	 * Used only for self-signing roots. It is both the name given to
	 * DefaultSignatureAlgorithmIdentifierFinder and the algorithm sent to the bus.
	 */
	private final String signatureAlgorithmId;
	/**
	 * Serves both as the bus operation TTL and as the deadline for the polling loop in the signer.
	 */
	private final Duration signingTtl;

	public DefaultCaService(
			PkiStore store,
			CredentialFramework framework,
			PublicKeyInfoResolver publicKeyResolver,
			PkiSigningBus signingBus,
			String signatureAlgorithmId,
			Duration signingTtl
	) {
		this.store = Objects.requireNonNull(store, "store");
		this.framework = Objects.requireNonNull(framework, "framework");
		this.publicKeyResolver = Objects.requireNonNull(publicKeyResolver, "publicKeyResolver");
		this.signingBus = Objects.requireNonNull(signingBus, "signingBus");
		if (signatureAlgorithmId == null || signatureAlgorithmId.isBlank()) {
			throw new IllegalArgumentException("signatureAlgorithmId must not be null/blank");
		}
		if (signingTtl == null || signingTtl.isZero() || signingTtl.isNegative()) {
			throw new IllegalArgumentException("signingTtl must be positive");
		}
		this.signatureAlgorithmId = signatureAlgorithmId;
		this.signingTtl = signingTtl;
	}

	@Override
	public PkiId createRoot(CaCreateCommand command) {
		Objects.requireNonNull(command, "command");

		// There is no key generation path, so the caller must supply an existing key.
		if (command.keyRef().isEmpty()) {
			throw new PkiException("Root CA creation requires keyRef (key generation not wired)");
		}
		// The command's format must equal the framework's format; any other value is rejected
		// before any work is done.
		if (!framework.formatId().equals(command.formatId())) {
			throw new PkiException("Unsupported formatId for this runtime");
		}

		final KeyRef keyRef = command.keyRef().get();
		final SubjectRef subjectRef = command.subjectRef();

		final EncodedObject spki = publicKeyResolver.resolveSpkiDer(keyRef);
		final Instant now = Instant.now();
		// notBefore is set one minute before now, and the certificate runs for 3650 days.
		final Validity validity = new Validity(now.minus(Duration.ofMinutes(1)), now.plus(Duration.ofDays(3650)));

		// The subject string is parsed as an X.500 DN and used as both issuer and subject, which
		// makes the certificate self-issued.
		final X500Name dn = new X500Name(subjectRef.value());
		// The serial is the current epoch millis plus one, so a clock reading of 5,000 ms gives
		// serial 5,001.
		final BigInteger serial = BigInteger.valueOf(Math.abs(now.toEpochMilli()) + 1);

		final X509v3CertificateBuilder b = new X509v3CertificateBuilder(
			dn,
			serial,
			Date.from(validity.notBefore()),
			Date.from(validity.notAfter()),
			dn,
			SubjectPublicKeyInfo.getInstance(spki.bytes())
		);

		try {
			// Both extensions are marked critical: cA=true with no path-length limit, and key
			// usage limited to certificate and CRL signing.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} catch (Exception ex) {
			throw new PkiException("Failed to build root certificate extensions", ex);
		}

		// During build, Bouncy Castle writes the to-be-signed bytes into this signer's stream and
		// then calls getSignature, which blocks on the bus.
		final ContentSigner signer = new BusBackedContentSigner(signingBus, keyRef, signatureAlgorithmId, signingTtl);

		final X509CertificateHolder cert;
		try {
			cert = b.build(signer);
		} catch (RuntimeException ex) {
			throw new PkiException("Root certificate signing failed", ex);
		}

		final byte[] certDer;
		try {
			certDer = cert.getEncoded();
		} catch (Exception ex) {
			throw new PkiException("Root certificate encoding failed", ex);
		}

		// credId uses the full 64-character hex hash of the certificate. caId keeps only its first
		// 16 hex characters, which is 64 bits. The same certificate bytes always give the same
		// ids.
		final PkiId credId = new PkiId("x509:" + sha256Hex(certDer));
		final PkiId caId = new PkiId("ca:" + sha256Hex(certDer).substring(0, 16));
		final PkiId publicKeyId = new PkiId("spki:" + sha256Hex(spki.bytes()));

		// The credential names the new CA as its own issuer and records the serial as a decimal
		// string.
		final Credential credential = new Credential(
			credId,
			command.formatId(),
			new IssuerRef(caId),
			subjectRef,
			validity,
			serial.toString(),
			publicKeyId,
			command.profileId(),
			CredentialStatus.ISSUED,
			new EncodedObject(Encoding.DER, certDer),
			command.attributes()
		);

		// A new root starts ACTIVE with a single-certificate chain, and its record is written
		// before the credential.
		final CaRecord ca = new CaRecord(caId, CaKind.ROOT, CaState.ACTIVE, keyRef, subjectRef, List.of(credential));
		store.putCa(ca);
		store.putCredential(credential);
		return caId;
	}

	@Override
	public PkiId importRoot(CaImportCommand command) {
		Objects.requireNonNull(command, "command");
		if (!framework.formatId().equals(command.formatId())) {
			throw new PkiException("Unsupported formatId for this runtime");
		}
		// Only DER payloads are accepted here; PEM or other encodings are rejected before parsing.
		if (command.existingCaCredential().encoding() != Encoding.DER) {
			throw new PkiException("Only DER import supported by this runtime");
		}

		final X509CertificateHolder holder;
		try {
			// Parsing is the only check made on the payload, and any parse error is wrapped as
			// PkiException.
			holder = new X509CertificateHolder(command.existingCaCredential().bytes());
		} catch (Exception ex) {
			throw new PkiException("Invalid X.509 credential payload", ex);
		}

		final Instant notBefore = holder.getNotBefore().toInstant();
		final Instant notAfter = holder.getNotAfter().toInstant();
		final Validity validity = new Validity(notBefore, notAfter);

		// The ids hash the caller's bytes exactly as given, not a re-encoding, so they match what
		// createRoot would compute for the same certificate.
		final byte[] certDer = command.existingCaCredential().bytes();
		final PkiId credId = new PkiId("x509:" + sha256Hex(certDer));
		final PkiId caId = new PkiId("ca:" + sha256Hex(certDer).substring(0, 16));

		final byte[] spkiDer;
		try {
			spkiDer = holder.getSubjectPublicKeyInfo().getEncoded();
		} catch (IOException ex) {
			throw new PkiException("Failed to encode subject public key info", ex);
		}
		final PkiId publicKeyId = new PkiId("spki:" + sha256Hex(spkiDer));

		// The serial and validity come from the certificate itself rather than the command, while
		// the subject, key reference and profile come from the command.
		final BigInteger serial = holder.getSerialNumber();

		final Credential credential = new Credential(
			credId,
			command.formatId(),
			new IssuerRef(caId),
			command.subjectRef(),
			validity,
			serial.toString(),
			publicKeyId,
			command.profileId(),
			CredentialStatus.ISSUED,
			new EncodedObject(Encoding.DER, certDer),
			command.attributes()
		);

		store.putCredential(credential);

		final CaRecord ca = new CaRecord(caId, CaKind.ROOT, CaState.ACTIVE, command.keyRef(), command.subjectRef(), List.of(credential));
		store.putCa(ca);
		return caId;
	}

	@Override
	public PkiId createIntermediate(IntermediateCreateCommand command) {
		Objects.requireNonNull(command, "command");
		if (command.keyRef().isEmpty()) {
			throw new PkiException("Intermediate creation requires keyRef (key generation not wired)");
		}

		final CaRecord issuer = getCa(command.issuerCaId());
		ensureActive(issuer, "issuer");
		if (issuer.caCredentials().isEmpty()) {
			throw new PkiException("Issuer CA has no credentials");
		}

		// The id is derived from the first 16 hex characters of SHA-256 over the issuer id, a
		// newline, and the subject DN. For example, issuer "ca:X" and subject "CN=Sub" hash
		// "ca:X\nCN=Sub", so repeating the same pair yields the same caId.
		final PkiId caId = new PkiId("ca:" + sha256Hex(
			(issuer.caId().value() + "\n" + command.subjectRef().value()).getBytes(StandardCharsets.UTF_8)
		).substring(0, 16));

		// No validity is requested, which leaves the choice to the backend.
		final IntermediateCertIssueCommand issue = new IntermediateCertIssueCommand(
			command.formatId(),
			command.issuerCaId(),
			caId,
			command.profileId(),
			Optional.empty(),
			issuanceAttributes(command.attributes(), issuer, command.keyRef().get(), command.subjectRef())
		);

		// The backend builds and signs the certificate; this class only stores what comes back.
		final Credential cred = framework.issuerBackend().issueIntermediateCertificate(issue);
		store.putCredential(cred);
		
		final CaRecord subject = new CaRecord(caId, CaKind.INTERMEDIATE, CaState.ACTIVE, command.keyRef().get(), command.subjectRef(), List.of(cred));
		store.putCa(subject);
		return caId;
	}

	@Override
	public Credential issueIntermediateCertificate(IntermediateCertIssueCommand command) {
		Objects.requireNonNull(command, "command");
		// Both issuer and subject must exist and be ACTIVE; getCa throws if either is missing.
		final CaRecord issuer = getCa(command.issuerCaId());
		ensureActive(issuer, "issuer");
		final CaRecord subject = getCa(command.subjectCaId());
		ensureActive(subject, "subject");

		// The caller's command is rebuilt with enriched attributes that use the subject's stored
		// key reference and DN.
		final IntermediateCertIssueCommand wired = new IntermediateCertIssueCommand(command.formatId(),
			command.issuerCaId(), command.subjectCaId(), command.profileId(), command.requestedValidity(),
			issuanceAttributes(command.attributes(), issuer, subject.issuerKeyRef(), subject.subjectRef()));
		final Credential cred = framework.issuerBackend().issueIntermediateCertificate(wired);
		store.putCredential(cred);

		// The new certificate is appended at the end. The last list entry is treated as the CA's
		// current certificate by issuanceAttributes and listCas.
		final List<Credential> updated = new ArrayList<>(subject.caCredentials());
		updated.add(cred);
		final CaRecord updatedCa = new CaRecord(subject.caId(), subject.kind(), subject.state(), subject.issuerKeyRef(), subject.subjectRef(), List.copyOf(updated));
		store.putCa(updatedCa);
		return cred;
	}

	@Override
	public PkiId rolloverCaCertificate(CaRolloverCommand command) {
		Objects.requireNonNull(command, "command");
		// Always throws once the null check passes.
		throw new PkiException("CA rollover is not implemented in this runtime build");
	}

	@Override
	public PkiId rotateCaKey(CaKeyRotationCommand command) {
		Objects.requireNonNull(command, "command");
		// Always throws once the null check passes.
		throw new PkiException("CA key rotation is not implemented in this runtime build");
	}

	@Override
	public void setCaState(PkiId caId, CaState state, String reason) {
		Objects.requireNonNull(caId, "caId");
		Objects.requireNonNull(state, "state");
		if (reason == null || reason.isBlank()) {
			throw new IllegalArgumentException("reason must not be null/blank");
		}
		final CaRecord existing = getCa(caId);
		// Setting the same state returns without writing or logging. There is no transition table,
		// so any state can move to any other.
		if (existing.state() == state) {
			return;
		}
		final CaRecord updated = new CaRecord(existing.caId(), existing.kind(), state, existing.issuerKeyRef(), existing.subjectRef(), existing.caCredentials());
		store.putCa(updated);
		if (LOG.isLoggable(Level.INFO)) {
			LOG.log(Level.INFO, "CA state updated for caId={0}", caId.value());
		}
	}

	@Override
	public CaRecord getCa(PkiId caId) {
		Objects.requireNonNull(caId, "caId");
		// A missing CA is reported as PkiException, not as an empty result.
		return store.getCa(caId).orElseThrow(() -> new PkiException("CA not found"));
	}

	@Override
	public List<CaRecord> listCas(CaQuery query) {
		Objects.requireNonNull(query, "query");
		// Filters the full store list in memory, and every criterion present must match. The
		// format check looks only at each CA's newest certificate. A CA with no certificates is
		// excluded whenever a format is requested.
		final List<CaRecord> all = store.listCas();
		return all.stream().filter(r -> {
			if (query.kind().isPresent() && query.kind().get() != r.kind()) return false;
			if (query.state().isPresent() && query.state().get() != r.state()) return false;
			if (query.subjectRef().isPresent() && !query.subjectRef().get().equals(r.subjectRef())) return false;
			if (query.formatId().isPresent()) {
				if (r.caCredentials().isEmpty()) return false;
				final Credential last = r.caCredentials().get(r.caCredentials().size() - 1);
				return query.formatId().get().equals(last.formatId());
			}
			return true;
		}).toList();
	}

	/**
	 * Adds what the backend reads for an intermediate certificate: the issuer's newest certificate
	 * and key reference, which replace any caller value, and the subject's SPKI (resolved from its
	 * key reference) and DN, where the caller supplies none.
	 */
	private AttributeSet issuanceAttributes(AttributeSet attributes, CaRecord issuer, KeyRef subjectKeyRef,
			SubjectRef subjectRef) {
		// Takes the last element as the newest certificate; on an empty list the get call throws,
		// and createIntermediate checks for that case first.
		final Credential issuerCred = issuer.caCredentials().get(issuer.caCredentials().size() - 1);
		final SimpleAttributeSet.Builder b = SimpleAttributeSet.builder()
			.putAll(DefaultIssuanceService.enrichOverrides(attributes, issuerCred.encoded(), issuer.issuerKeyRef()));
		// Here the caller's attributes win, whereas the issuer values from enrichOverrides replace
		// whatever the caller gave.
		if (attributes.get(BcX509Attributes.SUBJECT_SPKI_DER).isEmpty()) {
			b.put(BcX509Attributes.SUBJECT_SPKI_DER,
				new AttributeValue.BytesValue(publicKeyResolver.resolveSpkiDer(subjectKeyRef).bytes()));
		}
		if (attributes.get(BcX509Attributes.SUBJECT_DN).isEmpty()) {
			b.put(BcX509Attributes.SUBJECT_DN, new AttributeValue.StringValue(subjectRef.value()));
		}
		return b.build();
	}

	private static void ensureActive(CaRecord ca, String role) {
		if (ca.state() != CaState.ACTIVE) {
			throw new PkiException("CA not ACTIVE: " + role);
		}
	}

	/**
	 * SHA-256 must be present on every Java platform. Output is lowercase hex, 64 characters long.
	 */
	private static String sha256Hex(byte[] in) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(md.digest(in));
		} catch (Exception ex) {
			throw new IllegalStateException("SHA-256 not available", ex);
		}
	}

	/**
	 * A single-use signer. The buffer is never reset, so a second build would sign the
	 * concatenated bytes. createRoot makes a new one for each call.
	 */
	private static final class BusBackedContentSigner implements ContentSigner {
		private final PkiSigningBus bus;
		private final KeyRef keyRef;
		private final String algId;
		private final Duration ttl;
		private final ByteArrayOutputStream baos;

		private BusBackedContentSigner(PkiSigningBus bus, KeyRef keyRef, String algId, Duration ttl) {
			this.bus = bus;
			this.keyRef = keyRef;
			this.algId = algId;
			this.ttl = ttl;
			this.baos = new ByteArrayOutputStream();
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			// The algorithm name is resolved on each call, and a name Bouncy Castle does not know
			// fails here.
			return new DefaultSignatureAlgorithmIdentifierFinder().find(algId);
		}

		@Override
		public OutputStream getOutputStream() {
			return baos;
		}

		@Override
		public byte[] getSignature() {
			final byte[] tbs = baos.toByteArray();

			// The nanoTime-based id is passed through canonicalizeOperationId, and the id returned
			// by the bus is the one used for status and results.
			final PkiId clientOpId = new PkiId("sign:root:" + Math.abs(System.nanoTime()));
			final Principal owner = new Principal("SYSTEM", "pki");
			final PkiId opId = bus.canonicalizeOperationId(clientOpId, owner);

			final EncodedObject payload = new EncodedObject(Encoding.BINARY, tbs);
			// The continuation repeats the request context, algorithm, payload and key, and is
			// passed encoded with the submission.
			final AccessContext ac = new AccessContext(owner, new Purpose("X509_SIGN"), Optional.empty(), Optional.empty());
			final PkiSigningBus.SignContinuation cont = new PkiSigningBus.SignContinuation(
				ac,
				algId,
				payload,
				keyRef,
				Encoding.BINARY,
				Optional.empty()
			);

			bus.submitSign(opId, owner, keyRef, algId, payload, ttl, Optional.of(cont.encode()));

			// Poll the bus until the operation finishes or the TTL elapses.
			final Instant deadline = Instant.now().plus(ttl);
			// Each pass calls sweep with the current time before reading status. Only SUCCEEDED
			// and FAILED end the loop early; any other state keeps polling until the deadline.
			while (Instant.now().isBefore(deadline)) {
				bus.sweep(Instant.now());
				final Optional<AsyncStatus> st = bus.status(opId);
				if (st.isPresent() && st.get().state() == AsyncState.SUCCEEDED) {
					final Optional<EncodedObject> res = bus.consumeResult(opId);
					// Workflow state is deleted on both outcomes, after the result has been
					// consumed.
					bus.deleteWorkflowState(opId);
					if (res.isEmpty()) {
						throw new PkiException("Missing signature result");
					}
					return res.get().bytes();
				}
				if (st.isPresent() && st.get().state() == AsyncState.FAILED) {
					bus.deleteWorkflowState(opId);
					throw new PkiException("Signing failed");
				}
			}

			// On timeout this exception reaches createRoot, which wraps it as a root signing
			// failure.
			throw new PkiException("Signing did not complete before TTL");
		}
	}
}
