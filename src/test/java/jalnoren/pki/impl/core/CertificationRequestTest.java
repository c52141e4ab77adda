/*
 * Tests the request workflow of PkiRig for X.509 certification requests. The same DER request is
 * parsed both directly and wrapped as PEM, and four malformed inputs are refused. A request stored
 * under DO_NOT_STORE cannot be read back, and request search is refused. Proof-of-possession
 * verdicts are checked for several cases: not required, a request whose subject bytes were
 * altered, an RSA-PSS signature, and the framework's own verifier called without the workflow.
 */
package jalnoren.pki.impl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.PkiRig;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionStatus;
import jalnoren.pki.api.request.RequestQuery;
import jalnoren.pki.api.request.RequestStorePolicy;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;

class CertificationRequestTest {

    /**
     * Policy whose first flag is true, used where a verdict other than NOT_PRESENT is expected.
     */
    static final VerificationPolicy REQUIRE = new VerificationPolicy(true, Optional.empty());

    /**
     * Wraps bytes with an encoding label under the X.509 format id.
     */
    static CertificationRequest request(Encoding enc, byte[] bytes) {
        return new CertificationRequest(BcX509CredentialFramework.FORMAT_ID, new EncodedObject(enc, bytes));
    }

    /**
     * Builds PEM armour around the DER. The MIME encoder breaks the Base64 into CRLF-separated
     * lines of 76 characters, so the parser has to accept wrapped lines.
     */
    static byte[] pem(byte[] der) {
        return ("-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE REQUEST-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void parsesDerAndPemAlikeAndRefusesGarbage(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA")) {
            final byte[] der = X509FlowTest.csr(PkiRig.keyPair("SHA256withECDSA"), "CN=leaf,O=Test").bytes();
            final ParsedCertificationRequest fromDer = rig.requests.parse(request(Encoding.DER, der));
            final ParsedCertificationRequest fromPem = rig.requests.parse(request(Encoding.PEM, pem(der)));
            // Both parses come from the same DER, so the request id must not depend on whether the
            // bytes arrived as DER or PEM.
            assertEquals(fromDer.requestId(), fromPem.requestId());
            assertEquals("CN=leaf,O=Test", fromPem.subjectRef().value());

            // These five bytes are not a valid request and fail with PkiException. The next three
            // cases (text without PEM armour, the BINARY encoding, a foreign format id) fail with
            // IllegalArgumentException instead.
            assertThrows(PkiException.class, () -> rig.requests.parse(request(Encoding.DER, new byte[] {0x30, 0x03, 1, 2, 3})));
            assertThrows(IllegalArgumentException.class, () -> rig.requests.parse(request(Encoding.PEM, "not pem".getBytes())));
            assertThrows(IllegalArgumentException.class, () -> rig.requests.parse(request(Encoding.BINARY, der)));
            assertThrows(IllegalArgumentException.class, () -> rig.requests.parse(
                    new CertificationRequest(new FormatId("other"), new EncodedObject(Encoding.DER, der))));

            // DO_NOT_STORE still returns the request id, but nothing is kept, so the lookup by
            // that id is empty.
            assertEquals(fromDer.requestId(), rig.requests.store(fromDer, RequestStorePolicy.DO_NOT_STORE));
            assertEquals(Optional.empty(), rig.requests.get(fromDer.requestId()));
            // In this rig, request search is expected to throw PkiException.
            assertThrows(PkiException.class, () -> rig.requests.search(new RequestQuery(Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty())));
        }
    }

    @Test
    void proofOfPossessionVerdicts(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA")) {
            final byte[] der = X509FlowTest.csr(PkiRig.keyPair("SHA256withECDSA"), "CN=leaf").bytes();
            final ParsedCertificationRequest good = rig.requests.parse(request(Encoding.DER, der));
            // With the first policy flag false, the verdict is NOT_PRESENT even though this
            // request's signature is sound.
            assertEquals(ProofOfPossessionStatus.NOT_PRESENT,
                    rig.requests.verifyProofOfPossession(good, new VerificationPolicy(false, Optional.empty())).status());

            // The same request with another subject keeps the old signature.
            final byte[] tampered = der.clone();
            // Finds the subject's "leaf" in the DER. Offset +3 is its last letter, which becomes
            // '0', giving "lea0". The length is unchanged, so the request still parses, but the
            // signature no longer matches its content.
            final int at = indexOf(der, "leaf".getBytes(StandardCharsets.US_ASCII));
            tampered[at + 3] = '0';
            assertEquals(ProofOfPossessionStatus.FAILED,
                    rig.requests.verifyProofOfPossession(rig.requests.parse(request(Encoding.DER, tampered)), REQUIRE).status());

            final var rsa = PkiRig.keyPair("SHA256withRSA");
            // SHA256withRSAandMGF1 is the Bouncy Castle name for RSA-PSS. The expected verdict is
            // NOT_SUPPORTED rather than FAILED, so an unsupported scheme is reported apart from a
            // bad signature.
            final byte[] pss = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=pss"), rsa.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSAandMGF1").setProvider(new BouncyCastleProvider()).build(rsa.getPrivate())).getEncoded();
            assertEquals(ProofOfPossessionStatus.NOT_SUPPORTED,
                    rig.requests.verifyProofOfPossession(rig.requests.parse(request(Encoding.DER, pss)), REQUIRE).status());

            // The framework's own verifier, without the workflow, gives the same verdicts.
            final var plain = new BcX509CredentialFramework().proofOfPossessionVerifier();
            // The unaltered request verifies when proof is required.
            assertEquals(ProofOfPossessionStatus.VERIFIED, plain.verify(good, REQUIRE).status());
            assertEquals(ProofOfPossessionStatus.FAILED,
                    plain.verify(rig.requests.parse(request(Encoding.DER, tampered)), REQUIRE).status());
        }
    }

    /**
     * Naive search that returns the first offset where needle occurs in hay. For example, hay
     * {1,2,3} and needle {2,3} give 1. The labelled continue moves to the next start offset on the
     * first mismatch. If the needle is longer than hay the loop never runs, and either way a miss
     * ends in AssertionError, so the test fails instead of writing at a bad offset.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new AssertionError("not found");
    }
}
