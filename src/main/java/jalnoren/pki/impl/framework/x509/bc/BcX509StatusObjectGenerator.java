/*
 * Builds a DER-encoded X.509 v2 CRL for a CRL-type command and wraps it in a StatusObject.
 * generate validates the command and reads the issuer certificate and key reference from the
 * command attributes. It then fills a Bouncy Castle CRL builder with the issuer subject, a
 * thisUpdate of now, a nextUpdate seven days later, the revoked serials and an authority key
 * identifier. The builder is signed through a PkiBusContentSigner bound to the bus, algorithm id
 * and TTL held by this instance. The resulting bytes are hashed to form the object's id. Entries
 * and extensions must be added before the builder is signed, because build produces the final CRL.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectType;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.spi.framework.StatusObjectGenerator;

/** Produces CRLs (DER-encoded). Signing is delegated to the PKI signing bus via {@link PkiBusContentSigner}. */
public final class BcX509StatusObjectGenerator implements StatusObjectGenerator {

    /**
     * Attribute id: revoked certificate serial number (as integer value).
     */
    private static final AttributeId CRL_REVOKED_SERIAL = new AttributeId("urn:jalnoren:pki:x509:crl:revoked");
    /**
     * Bus that every CRL signature is submitted to; generate wraps it in a new PkiBusContentSigner
     * on each call.
     */
    private final PkiSigningBus signingBus;
    /**
     * Passed both to the bus and to Bouncy Castle's DefaultSignatureAlgorithmIdentifierFinder,
     * which fills the CRL's signature algorithm field, so it must be a name that finder
     * recognises, e.g. SHA256withRSA.
     */
    private final String signatureAlgorithmId;
    /**
     * Upper bound on how long a single signing call polls the bus before failing.
     */
    private final Duration signingTtl;

    /**
     * Rejects a missing bus, a blank algorithm id and a zero or negative TTL when the object is
     * built, so these errors appear before the first CRL is requested.
     */
    public BcX509StatusObjectGenerator(PkiSigningBus signingBus, String signatureAlgorithmId, Duration signingTtl) {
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
    public StatusObject generate(StatusObjectGenerateCommand command) {
        validateCommandOrThrow(command);

        var issuerMaterial = extractIssuerMaterialOrThrow(command.attributes());

        // thisUpdate is taken once and reused as the CRL thisUpdate, as each entry's revocation
        // date and as the StatusObject timestamp, so all three agree; nextUpdate is fixed at seven
        // days later, e.g. 10:00 on day 1 gives 10:00 on day 8.
        Instant thisUpdate = Instant.now();
        Instant nextUpdate = thisUpdate.plus(Duration.ofDays(7));

        Date thisUpdateDate = Date.from(thisUpdate);
        var builder = newCrlBuilder(issuerMaterial.issuerHolder(), thisUpdateDate, nextUpdate);

        addRevokedEntries(builder, command.attributes(), thisUpdateDate);
        // A failure while building the extension aborts the call before any signing is requested.
        addAuthorityKeyIdentifierOrThrow(builder, issuerMaterial.issuerHolder());

        // The signing bus is first involved here; every earlier failure is local.
        X509CRLHolder crl = buildSignedCrlOrThrow(builder, issuerMaterial.keyRef());
        byte[] crlDer = encodeCrlOrThrow(crl);

        // The command's attributes, including the issuer material and revoked serials, are passed
        // unchanged into the returned object.
        return toStatusObject(command, crlDer, thisUpdate, nextUpdate);
    }

    /**
     * Accepts only CRL commands in this framework's format id; any other type or format is an
     * argument error rather than a PkiException.
     */
    private static void validateCommandOrThrow(StatusObjectGenerateCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("command must not be null");
        }
        if (command.type() != StatusObjectType.CRL) {
            throw new IllegalArgumentException("Unsupported status object type: " + command.type());
        }
        FormatId formatId = command.formatId();
        if (!BcX509CredentialFramework.FORMAT_ID.equals(formatId)) {
            throw new IllegalArgumentException("Unsupported formatId: " + formatId.value());
        }
    }

    /**
     * Both attributes are read with get, so only the first value of each counts, and a value of
     * the wrong type is reported the same way as a missing one.
     */
    private static IssuerMaterial extractIssuerMaterialOrThrow(AttributeSet attributes) {
        var issuerCertAttr = attributes.get(BcX509Attributes.ISSUER_CERT_DER);
        var issuerKeyAttr = attributes.get(BcX509Attributes.ISSUER_KEYREF);

        if (issuerCertAttr.isEmpty() || !(issuerCertAttr.get() instanceof AttributeValue.BytesValue)) {
            throw new PkiException("Missing issuer certificate");
        }
        if (issuerKeyAttr.isEmpty() || !(issuerKeyAttr.get() instanceof AttributeValue.StringValue)) {
            throw new PkiException("Missing issuer keyRef");
        }

        byte[] issuerDer = ((AttributeValue.BytesValue) issuerCertAttr.get()).value();
        KeyRef keyRef = new KeyRef(((AttributeValue.StringValue) issuerKeyAttr.get()).value());

        X509CertificateHolder issuerHolder;
        try {
            // Any parse failure of the issuer DER is wrapped as PkiException, so callers see one
            // exception type for bad issuer input.
            issuerHolder = new X509CertificateHolder(issuerDer);
        } catch (Exception ex) {
            throw new PkiException("Invalid issuer certificate", ex);
        }

        return new IssuerMaterial(issuerHolder, keyRef);
    }

    private static X509v2CRLBuilder newCrlBuilder(X509CertificateHolder issuerHolder, Date thisUpdate,
            Instant nextUpdate) {
        // The CRL issuer name is the issuer certificate's subject, which ties the CRL to the
        // certificates that issuer signed.
        X500Name issuerDn = issuerHolder.getSubject();

        X509v2CRLBuilder builder = new X509v2CRLBuilder(issuerDn, thisUpdate);
        builder.setNextUpdate(Date.from(nextUpdate));
        return builder;
    }

    private static void addRevokedEntries(X509v2CRLBuilder builder, AttributeSet attributes,
            Date revocationDate) {
        // A serial is an IntegerValue or a decimal StringValue. Other values, and serials of 0 or
        // below, are skipped without error. Repeated serials are not merged here.
        List<AttributeValue> revoked = attributes.getAll(CRL_REVOKED_SERIAL);

        for (AttributeValue value : revoked) {
            final BigInteger serial;
            // Long values go through BigInteger.valueOf, while decimal strings allow serials
            // beyond long range, e.g. "18446744073709551616".
            if (value instanceof AttributeValue.IntegerValue i) {
                serial = BigInteger.valueOf(i.value());
            } else if (value instanceof AttributeValue.StringValue s && s.value().matches("[0-9]+")) {
                serial = new BigInteger(s.value());
            } else {
                continue;
            }
            if (serial.signum() <= 0) {
                continue;
            }
            // Every entry gets the shared revocation date and reason code 0; passing both 7 and
            // "7" yields two entries for serial 7.
            builder.addCRLEntry(serial, revocationDate, 0);
        }
    }

    /**
     * Derives the key identifier from the issuer certificate's public key info and adds it as a
     * non-critical extension.
     */
    private static void addAuthorityKeyIdentifierOrThrow(X509v2CRLBuilder builder, X509CertificateHolder issuerHolder) {
        try {
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            AuthorityKeyIdentifier authorityKeyIdentifier = extensionUtils
                    .createAuthorityKeyIdentifier(issuerHolder.getSubjectPublicKeyInfo());
            builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);
        } catch (Exception ex) {
            throw new PkiException("Failed to build CRL extensions", ex);
        }
    }

    private X509CRLHolder buildSignedCrlOrThrow(X509v2CRLBuilder builder, KeyRef issuerKeyRef) {
        // A new signer for each CRL keeps each CRL's buffered to-be-signed bytes apart;
        // builder.build writes into the signer's stream and then asks it for the signature.
        ContentSigner signer = new PkiBusContentSigner(signingBus, issuerKeyRef, signatureAlgorithmId, signingTtl);
        try {
            return builder.build(signer);
        } catch (Exception ex) {
            throw new PkiException("CRL signing failed", ex);
        }
    }

    private static byte[] encodeCrlOrThrow(X509CRLHolder crl) {
        try {
            return crl.getEncoded();
        } catch (Exception ex) {
            throw new PkiException("CRL encoding failed", ex);
        }
    }

    private static StatusObject toStatusObject(StatusObjectGenerateCommand command, byte[] crlDer, Instant thisUpdate,
            Instant nextUpdate) {
        // The id is the SHA-256 hex of the encoded CRL, so it changes whenever any byte does,
        // including thisUpdate.
        PkiId id = new PkiId("crl:" + sha256Hex(crlDer));
        EncodedObject encoded = new EncodedObject(Encoding.DER, crlDer);
        return new StatusObject(id, command.formatId(), command.issuerCaId(), command.type(), thisUpdate,
                Optional.of(nextUpdate), encoded, command.attributes());
    }

    /**
     * Every Java platform must provide SHA-256, so a failure is reported as an illegal state
     * rather than a PkiException.
     */
    private static String sha256Hex(byte[] in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(in));
        } catch (Exception ex) {
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }

    /** Issuer inputs needed for CRL emission. */
    private record IssuerMaterial(X509CertificateHolder issuerHolder, KeyRef keyRef) {
    }
}
