package jalnoren.pki.impl.framework.x509.bc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.spi.framework.CertificationRequestParser;

/**
 * X509 / Bouncy Castle based implementation of {@link CertificationRequestParser}.
 *
 * <p>
 * Accepts PKCS#10 certification requests as DER or PEM. The request content is parsed once and normalized
 * into a {@link ParsedCertificationRequest}. The original DER bytes are preserved as attribute
 * {@link BcX509Attributes#CSR_DER} so downstream components can re-parse deterministically if needed.
 * </p>
 */
public final class BcX509CertificationRequestParser implements CertificationRequestParser {

    @Override
    public ParsedCertificationRequest parse(CertificationRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        if (!BcX509CredentialFramework.FORMAT_ID.equals(request.formatId())) {
            throw new IllegalArgumentException("Unsupported request formatId: " + request.formatId().value());
        }

        final EncodedObject enc = request.encoded();
        // The request id is hashed from the decoded DER, so a PEM request and a DER request with
        // the same content get the same id.
        final byte[] csrDer = toDer(enc);

        final PKCS10CertificationRequest csr;
        try {
            // Any failure in Bouncy Castle parsing becomes a PkiException. Bad encodings and bad
            // PEM are reported earlier as IllegalArgumentException.
            csr = new PKCS10CertificationRequest(csrDer);
        } catch (Exception ex) {
            throw new PkiException("Invalid PKCS#10 certification request", ex);
        }

        // Parse subject into a stable string representation.
        final X500Name x500 = csr.getSubject();
        // The subject string is whatever X500Name.toString renders, so its format follows Bouncy
        // Castle's default style.
        final SubjectRef subjectRef = new SubjectRef(x500.toString());

        // Extract SubjectPublicKeyInfo portion (from CertificationRequestInfo) and normalize to DER bytes.
        final byte[] spki;
        try {
            spki = csr.getSubjectPublicKeyInfo().getEncoded();
        } catch (Exception ex) {
            throw new PkiException("Failed to extract CSR SPKI", ex);
        }

        final EncodedObject publicKeyInfo = new EncodedObject(Encoding.DER, spki);

        // Deterministic id for request (derived from DER bytes).
        final PkiId requestId = new PkiId("csr:" + sha256Hex(csrDer));

        // PKCS attributes and extension requests are not modeled here; the raw DER is kept as an attribute.
        final AttributeSet attrs = SimpleAttributeSet.builder()
                .put(BcX509Attributes.CSR_DER, new AttributeValue.BytesValue(csrDer)).build();

        return new ParsedCertificationRequest(requestId, request.formatId(), subjectRef, publicKeyInfo,
                Optional.empty(), Optional.empty(), attrs);
    }

    private static byte[] toDer(EncodedObject obj) {
        Objects.requireNonNull(obj, "obj");
        return switch (obj.encoding()) {
        // DER bytes go to the PKCS#10 parser unchanged.
        case DER -> obj.bytes();
        // Only the first PEM object is read. Its label is not checked and trailing content is
        // ignored, so a non-CSR PEM block fails later, in PKCS#10 parsing.
        case PEM -> readPemContentOrThrow(obj.bytes());
        default -> throw new IllegalArgumentException("Unsupported CSR encoding: " + obj.encoding());
        };
    }

    private static byte[] readPemContentOrThrow(byte[] pemBytes) {
        Objects.requireNonNull(pemBytes, "pemBytes");
        try (PemReader pr = new PemReader(new InputStreamReader(new ByteArrayInputStream(pemBytes),
                StandardCharsets.US_ASCII))) {
            PemObject o = pr.readPemObject();
            // readPemObject returns null when the input holds no BEGIN line, for example empty
            // input.
            if (o == null) {
                throw new IllegalArgumentException("Empty PEM");
            }
            return o.getContent();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Invalid PEM", ex);
        }
    }

    private static String sha256Hex(byte[] in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(in);
            // The hex is lowercase. A 32-byte digest gives 64 characters, so ids look like "csr:"
            // followed by 64 hex digits.
            return HexFormat.of().formatHex(d);
        } catch (Exception ex) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }
}
