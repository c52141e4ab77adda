/*
 * Issues X.509 certificates with Bouncy Castle, either end-entity or intermediate CA, and wraps
 * each as a Credential. Both paths read the issuer certificate DER, the issuer key reference and
 * an optional serial from an attribute set through IssuanceContext. They then build a v3
 * certificate with critical BasicConstraints and KeyUsage, sign it through a PkiBusContentSigner
 * that sends the work to the signing bus with the configured algorithm id and TTL, and DER-encode
 * the result. Credential ids are "x509:" plus the SHA-256 hex of the certificate DER, and public
 * key ids are "spki:" plus the SHA-256 hex of the SPKI bytes. End-entity issuance returns a bundle
 * that also carries the issuer certificate, while intermediate issuance returns the bare
 * credential.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.IssuerRef;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialBundle;
import jalnoren.pki.api.credential.CredentialStatus;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.spi.framework.CredentialIssuerBackend;

public final class BcX509CredentialIssuerBackend implements CredentialIssuerBackend {

	/**
	 * Shared by all instances and used only by randomSerial, when the attributes carry no serial.
	 */
	private static final SecureRandom SERIAL_RANDOM = new SecureRandom();

	private final PkiSigningBus signingBus;
	private final String signatureAlgorithmId;
	private final Duration signingTtl;

	/**
	 * All three arguments are required and the TTL must be strictly positive, so Duration.ZERO is
	 * rejected. Each signer built later receives the same algorithm id and TTL.
	 */
	public BcX509CredentialIssuerBackend(PkiSigningBus signingBus, String signatureAlgorithmId, Duration signingTtl) {
		if (signingBus == null) {
			throw new IllegalArgumentException("signingBus must not be null");
		}
		if (signatureAlgorithmId == null || signatureAlgorithmId.isBlank()) {
			throw new IllegalArgumentException("signatureAlgorithmId must not be null/blank");
		}
		if (signingTtl == null || signingTtl.isZero() || signingTtl.isNegative()) {
			throw new IllegalArgumentException("signingTtl must be positive");
		}
		this.signingBus = signingBus;
		this.signatureAlgorithmId = signatureAlgorithmId;
		this.signingTtl = signingTtl;
	}

	@Override
	public CredentialBundle issueEndEntity(IssueEndEntityCommand command) {
		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}

		// The issuer certificate and keyref are read from the command's overrides, not from the
		// request attributes. If either is missing, a PkiException is thrown before any
		// certificate work starts.
		IssuanceContext ctx = IssuanceContext.from(command.overrides());
		X509CertificateHolder issuer = ctx.issuerCertHolder;

		Instant now = Instant.now();
		// Precedence is the command override, then the request's requested validity, then a
		// default. The default runs from now to now plus 365 days, so a call at time T yields
		// notAfter T+365d.
		Validity validity = command.validityOverride().orElseGet(() -> command.request().requestedValidity()
				.orElse(new Validity(now, now.plus(Duration.ofDays(365)))));

		// A SERIAL attribute, held as a long, is widened to BigInteger. Otherwise a random serial
		// is drawn.
		BigInteger serial = ctx.serial.orElseGet(BcX509CredentialIssuerBackend::randomSerial);

		// The issuer DN is copied from the issuer certificate's subject, so the new certificate
		// names exactly the DN its issuer carries.
		X500Name issuerDn = issuer.getSubject();
		// The subjectRef string is parsed as an X.500 name. A string the constructor cannot parse
		// makes it throw, and that exception is not wrapped in PkiException.
		X500Name subjectDn = new X500Name(command.request().subjectRef().value());

		// The request's public key bytes must be a DER SubjectPublicKeyInfo.
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(command.request().publicKeyInfo().bytes());

		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerDn, serial, Date.from(validity.notBefore()),
				Date.from(validity.notAfter()), subjectDn, spki);

		// Both extensions are critical. BasicConstraints(false) marks the subject as not a CA.
		try {
			// Minimal: BasicConstraints + KeyUsage.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			// The flags are ORed into one KeyUsage bit string, so the key may both sign and
			// encipher keys.
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		} catch (Exception ex) {
			throw new PkiException("Failed to build X.509 extensions", ex);
		}

		// The issuer key is never held here. The signer forwards the to-be-signed bytes to the bus
		// under the issuer keyref.
		ContentSigner signer = new PkiBusContentSigner(signingBus, ctx.issuerKeyRef, signatureAlgorithmId, signingTtl);

		final X509CertificateHolder leaf;
		try {
			// Signing happens inside build, so any failure raised by the signer surfaces here and
			// is wrapped.
			leaf = builder.build(signer);
		} catch (Exception ex) {
			throw new PkiException("Certificate signing failed", ex);
		}

		final byte[] certDer;
		try {
			certDer = leaf.getEncoded();
		} catch (Exception ex) {
			throw new PkiException("Certificate encoding failed", ex);
		}

		// The id depends only on the certificate bytes. Two issuances with different serials or
		// validity therefore get different ids.
		PkiId credId = new PkiId("x509:" + sha256Hex(certDer));
		// The hash covers the request's raw key bytes as given, not a re-encoding of spki.
		PkiId publicKeyId = new PkiId("spki:" + sha256Hex(command.request().publicKeyInfo().bytes()));

		// Request attributes are added first and the overrides second. The overrides hold the
		// issuer certificate and keyref, so these also end up in the credential's attributes.
		AttributeSet attributes = mergeAttributes(command.request().attributes(), command.overrides());

		// The serial is stored as a decimal string, for example BigInteger 4660 becomes "4660".
		// The status always starts as ISSUED.
		Credential credential = new Credential(credId, BcX509CredentialFramework.FORMAT_ID,
				new IssuerRef(command.issuerCaId()), command.request().subjectRef(), validity, serial.toString(),
				publicKeyId, command.profileId(), CredentialStatus.ISSUED, new EncodedObject(Encoding.DER, certDer),
				attributes);

		// The chain holds only the issuer certificate, as the exact DER bytes supplied in the
		// overrides.
		return new CredentialBundle(credential, List.of(ctx.issuerCertEncoded));
	}

	@Override
	public Credential issueIntermediateCertificate(IntermediateCertIssueCommand command) {
		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}
		// Only this framework's format id is accepted. Any other id is rejected before the
		// attributes are read.
		if (!BcX509CredentialFramework.FORMAT_ID.equals(command.formatId())) {
			throw new IllegalArgumentException("Unsupported formatId");
		}

		// Here the context comes from the command attributes. The subject SPKI and DN must also be
		// present there, and their absence is reported just below.
		IssuanceContext ctx = IssuanceContext.from(command.attributes());
		X509CertificateHolder issuer = ctx.issuerCertHolder;

		byte[] subjectSpki = ctx.subjectSpkiDer.orElseThrow(() -> new PkiException("Missing subject SPKI"));
		SubjectRef subjectRef = ctx.subjectRef.orElseThrow(() -> new PkiException("Missing subjectRef"));

		Instant now = Instant.now();
		// The default lifetime is 3650 days from now, ten times the end-entity default.
		Validity validity = command.requestedValidity()
				.orElse(new Validity(now, now.plus(Duration.ofDays(3650))));

		BigInteger serial = ctx.serial.orElseGet(BcX509CredentialIssuerBackend::randomSerial);

		X500Name issuerDn = issuer.getSubject();
		X500Name subjectDn = new X500Name(subjectRef.value());

		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(subjectSpki);

		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerDn, serial, Date.from(validity.notBefore()),
				Date.from(validity.notAfter()), subjectDn, spki);

		try {
			// BasicConstraints(0) marks a CA with path length 0, so certificates it signs may not
			// themselves be CAs. Its key may sign certificates and CRLs.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} catch (Exception ex) {
			throw new PkiException("Failed to build X.509 extensions", ex);
		}

		ContentSigner signer = new PkiBusContentSigner(signingBus, ctx.issuerKeyRef, signatureAlgorithmId, signingTtl);

		final X509CertificateHolder certificate;
		try {
			certificate = builder.build(signer);
		} catch (Exception ex) {
			throw new PkiException("Certificate signing failed", ex);
		}

		final byte[] certDer;
		try {
			certDer = certificate.getEncoded();
		} catch (Exception ex) {
			throw new PkiException("Certificate encoding failed", ex);
		}

		PkiId credId = new PkiId("x509:" + sha256Hex(certDer));
		PkiId publicKeyId = new PkiId("spki:" + sha256Hex(subjectSpki));

		// The credential keeps the command attributes unmerged, issuer material included, and no
		// chain is returned.
		return new Credential(credId, command.formatId(), new IssuerRef(command.issuerCaId()), subjectRef, validity,
				serial.toString(), publicKeyId, command.profileId(), CredentialStatus.ISSUED,
				new EncodedObject(Encoding.DER, certDer), command.attributes());
	}

	/**
	 * Immutable view of the values parsed from one attribute set. Required values are checked when
	 * it is built, and optional ones stay empty when absent.
	 */
	private static final class IssuanceContext {

		private final X509CertificateHolder issuerCertHolder;
		private final EncodedObject issuerCertEncoded;
		private final KeyRef issuerKeyRef;
		private final Optional<BigInteger> serial;
		private final Optional<byte[]> subjectSpkiDer;
		private final Optional<SubjectRef> subjectRef;

		private IssuanceContext(X509CertificateHolder issuerCertHolder, EncodedObject issuerCertEncoded,
				KeyRef issuerKeyRef, Optional<BigInteger> serial, Optional<byte[]> subjectSpkiDer,
				Optional<SubjectRef> subjectRef) {
			this.issuerCertHolder = issuerCertHolder;
			this.issuerCertEncoded = issuerCertEncoded;
			this.issuerKeyRef = issuerKeyRef;
			this.serial = serial;
			this.subjectSpkiDer = subjectSpkiDer;
			this.subjectRef = subjectRef;
		}

		/**
		 * Null input throws IllegalArgumentException, while missing or mistyped attributes throw
		 * PkiException. All attributes are extracted before the issuer DER is parsed, so a type
		 * error is reported ahead of a malformed certificate.
		 */
		private static IssuanceContext from(AttributeSet attrs) {
			if (attrs == null) {
				throw new IllegalArgumentException("attrs must not be null");
			}

			byte[] issuerCertDer = requiredBytes(attrs, BcX509Attributes.ISSUER_CERT_DER, "Missing issuer certificate DER attribute",
					"Issuer certificate DER must be BytesValue");

			KeyRef issuerKeyRef = new KeyRef(requiredString(attrs, BcX509Attributes.ISSUER_KEYREF,
					"Missing issuer keyref attribute", "Issuer keyref must be StringValue"));

			Optional<BigInteger> serial = optionalInteger(attrs, BcX509Attributes.SERIAL, "Serial must be IntegerValue")
					.map(BigInteger::valueOf);

			Optional<byte[]> subjectSpkiDer = optionalBytes(attrs, BcX509Attributes.SUBJECT_SPKI_DER,
					"Subject SPKI must be BytesValue");

			Optional<SubjectRef> subjectRef = optionalString(attrs, BcX509Attributes.SUBJECT_DN,
					"Subject DN must be StringValue").map(SubjectRef::new);

			X509CertificateHolder issuerHolder = parseIssuerCertificateOrThrow(issuerCertDer);

			// The original DER bytes are kept rather than a re-encoding of the parsed holder.
			EncodedObject issuerEncoded = new EncodedObject(Encoding.DER, issuerCertDer);

			return new IssuanceContext(issuerHolder, issuerEncoded, issuerKeyRef, serial, subjectSpkiDer, subjectRef);
		}

		/**
		 * An absent attribute throws with missingMessage, and a present value of another variant
		 * throws with typeMessage.
		 */
		private static byte[] requiredBytes(AttributeSet attrs, AttributeId id, String missingMessage, String typeMessage) {
			AttributeValue v = attrs.get(id).orElseThrow(() -> new PkiException(missingMessage));
			if (!(v instanceof AttributeValue.BytesValue)) {
				throw new PkiException(typeMessage);
			}
			return ((AttributeValue.BytesValue) v).value();
		}

		private static String requiredString(AttributeSet attrs, AttributeId id, String missingMessage, String typeMessage) {
			AttributeValue v = attrs.get(id).orElseThrow(() -> new PkiException(missingMessage));
			if (!(v instanceof AttributeValue.StringValue)) {
				throw new PkiException(typeMessage);
			}
			return ((AttributeValue.StringValue) v).value();
		}

		/**
		 * An absent attribute gives Optional.empty, but a present value of the wrong variant
		 * throws instead of being ignored. The same rule holds for the two helpers below.
		 */
		private static Optional<Long> optionalInteger(AttributeSet attrs, AttributeId id, String typeMessage) {
			Optional<AttributeValue> vOpt = attrs.get(id);
			if (vOpt.isEmpty()) {
				return Optional.empty();
			}
			if (!(vOpt.get() instanceof AttributeValue.IntegerValue)) {
				throw new PkiException(typeMessage);
			}
			return Optional.of(((AttributeValue.IntegerValue) vOpt.get()).value());
		}

		private static Optional<byte[]> optionalBytes(AttributeSet attrs, AttributeId id, String typeMessage) {
			Optional<AttributeValue> vOpt = attrs.get(id);
			if (vOpt.isEmpty()) {
				return Optional.empty();
			}
			if (!(vOpt.get() instanceof AttributeValue.BytesValue)) {
				throw new PkiException(typeMessage);
			}
			return Optional.of(((AttributeValue.BytesValue) vOpt.get()).value());
		}

		private static Optional<String> optionalString(AttributeSet attrs, AttributeId id, String typeMessage) {
			Optional<AttributeValue> vOpt = attrs.get(id);
			if (vOpt.isEmpty()) {
				return Optional.empty();
			}
			if (!(vOpt.get() instanceof AttributeValue.StringValue)) {
				throw new PkiException(typeMessage);
			}
			return Optional.of(((AttributeValue.StringValue) vOpt.get()).value());
		}

		/**
		 * Any parse exception is wrapped, so callers only see PkiException for bad issuer DER.
		 */
		private static X509CertificateHolder parseIssuerCertificateOrThrow(byte[] issuerCertDer) {
			try {
				return new X509CertificateHolder(issuerCertDer);
			} catch (Exception ex) {
				throw new PkiException("Invalid issuer certificate DER", ex);
			}
		}
	}

	/**
	 * Entries of a are put first and entries of b second, into a new set. Neither input is
	 * modified.
	 */
	private static AttributeSet mergeAttributes(AttributeSet a, AttributeSet b) {
		jalnoren.pki.impl.core.attr.SimpleAttributeSet.Builder out = jalnoren.pki.impl.core.attr.SimpleAttributeSet.builder();
		out.putAll(a);
		out.putAll(b);
		return out.build();
	}

	/**
	 * A uniform value from 0 to 2^159−1 is drawn and one is added, so the result lies between 1
	 * and 2^159 and is never zero.
	 */
	private static BigInteger randomSerial() {
		// Positive, non-zero and at most 20 octets when DER-encoded.
		return new BigInteger(159, SERIAL_RANDOM).add(BigInteger.ONE);
	}

	/**
	 * Returns 64 lowercase hex characters. Every Java platform must provide SHA-256, so the catch
	 * branch turns the checked exception into an unchecked one.
	 */
	private static String sha256Hex(byte[] in) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(md.digest(in));
		} catch (Exception ex) {
			throw new IllegalStateException("SHA-256 not available", ex);
		}
	}
}
