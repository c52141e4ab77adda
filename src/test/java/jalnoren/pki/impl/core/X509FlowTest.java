/*
 * Runs end-to-end X.509 flows and holds helpers that CaServiceTest, CertificationRequestTest and
 * IssuanceAndStatusTest also call. The helpers create a root, build a PKCS#10 request with Bouncy
 * Castle, parse it for a new key pair, issue a leaf, decode a credential as a certificate and
 * check its signature against a key pair. The tests check three flows. An intermediate takes its
 * subject, issuer and key from the command. A stored request is still readable after a second rig
 * is opened on the same directory. Revocations and holds appear in a generated CRL, and an unhold
 * removes the held serial.
 */
package jalnoren.pki.impl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.PkiRig;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.ca.CaCreateCommand;
import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.ca.IntermediateCreateCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionStatus;
import jalnoren.pki.api.request.RequestStorePolicy;
import jalnoren.pki.api.revocation.HoldCommand;
import jalnoren.pki.api.revocation.RevocationReason;
import jalnoren.pki.api.revocation.RevokeCommand;
import jalnoren.pki.api.revocation.UnholdCommand;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectType;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;

class X509FlowTest {

    /**
     * The requests here are signed with this algorithm whatever key pair is passed, so callers
     * supply keys of the matching kind.
     */
    private static final String ALG = "SHA256withECDSA";

    /**
     * Needs a rig holding a key named "root"; the root's subject is CN=Root,O=Test under profile
     * "root".
     */
    static PkiId createRoot(PkiRig rig) {
        return rig.cas.createRoot(new CaCreateCommand(BcX509CredentialFramework.FORMAT_ID, new SubjectRef("CN=Root,O=Test"),
                "root", Optional.of(PkiRig.keyRef("root")), new SimpleAttributeSet()));
    }

    /**
     * Returns the DER of a PKCS#10 request for the subject, signed with the private key of kp.
     */
    static EncodedObject csr(KeyPair kp, String subject) throws Exception {
        return new EncodedObject(Encoding.DER, new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), kp.getPublic())
                .build(new JcaContentSignerBuilder(ALG).build(kp.getPrivate())).getEncoded());
    }

    /** Parses a new request for a fresh key. */
    static ParsedCertificationRequest parseNew(PkiRig rig, String subject) throws Exception {
        return rig.requests.parse(new CertificationRequest(BcX509CredentialFramework.FORMAT_ID, csr(PkiRig.keyPair(ALG), subject)));
    }

    /**
     * Issues under profile "leaf" from a new request with subject "CN=" plus cn.
     */
    private static Credential leaf(PkiRig rig, PkiId caId, String cn) throws Exception {
        return rig.issuance.issueEndEntity(new IssueEndEntityCommand(caId, parseNew(rig, "CN=" + cn), "leaf", Optional.empty(),
                new SimpleAttributeSet())).credential();
    }

    /**
     * Decodes the credential's bytes as a DER certificate; other encodings would fail here.
     */
    static X509CertificateHolder cert(Credential c) throws Exception {
        return new X509CertificateHolder(c.encoded().bytes());
    }

    /**
     * True only when the certificate's signature verifies under the issuer's public key.
     */
    static boolean signedBy(X509CertificateHolder cert, KeyPair issuer) throws Exception {
        return cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublic()));
    }

    @Test
    void intermediateIsIssuedFromTheCommandAlone(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, ALG, "root", "sub")) {
            final PkiId root = createRoot(rig);
            final PkiId sub = rig.cas.createIntermediate(new IntermediateCreateCommand(BcX509CredentialFramework.FORMAT_ID,
                    root, new SubjectRef("CN=Sub,O=Test"), "sub", Optional.of(PkiRig.keyRef("sub")), new SimpleAttributeSet()));
            final X509CertificateHolder cert = cert(rig.cas.getCa(sub).caCredentials().get(0));
            assertEquals(new X500Name("CN=Sub,O=Test"), cert.getSubject());
            assertEquals(new X500Name("CN=Root,O=Test"), cert.getIssuer());
            // A Java public key's getEncoded gives its SubjectPublicKeyInfo DER, so equal bytes
            // mean the certificate carries the "sub" key.
            assertTrue(Arrays.equals(rig.keys.get("sub").getPublic().getEncoded(), cert.getSubjectPublicKeyInfo().getEncoded()));
            assertTrue(signedBy(cert, rig.keys.get("root")));

            // A new certificate for the existing sub, with no key reference given; the subject is
            // expected to be the one sub already has, and the CA now holds two credentials.
            final Credential again = rig.cas.issueIntermediateCertificate(new IntermediateCertIssueCommand(
                    BcX509CredentialFramework.FORMAT_ID, root, sub, "sub", Optional.empty(), new SimpleAttributeSet()));
            assertEquals(new X500Name("CN=Sub,O=Test"), cert(again).getSubject());
            assertEquals(2, rig.cas.getCa(sub).caCredentials().size());
        }
    }

    @Test
    void requestIsParsedVerifiedStoredAndReadBackAfterReopen(@TempDir Path dir) throws Exception {
        // Declared outside the first rig so the second rig can look the request up.
        final PkiId requestId;
        try (PkiRig rig = new PkiRig(dir, ALG)) {
            final ParsedCertificationRequest parsed = rig.requests.parse(new CertificationRequest(
                    BcX509CredentialFramework.FORMAT_ID, csr(PkiRig.keyPair(ALG), "CN=Leaf")));
            assertEquals(ProofOfPossessionStatus.VERIFIED,
                    rig.requests.verifyProofOfPossession(parsed, new VerificationPolicy(true, Optional.empty())).status());
            // STORE_ALWAYS keeps the request; it is read back after the first rig is closed by a
            // rig that starts from the directory alone.
            requestId = rig.requests.store(parsed, RequestStorePolicy.STORE_ALWAYS);
            assertEquals(parsed.subjectRef(), rig.requests.get(requestId).orElseThrow().subjectRef());
        }
        try (PkiRig rig = new PkiRig(dir, ALG)) {
            assertEquals(new SubjectRef("CN=Leaf"), rig.requests.get(requestId).orElseThrow().subjectRef());
        }
    }

    @Test
    void revocationsAndHoldsReachTheCrl(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, ALG, "root")) {
            final PkiId root = createRoot(rig);
            final Credential a = leaf(rig, root, "a");
            final Credential b = leaf(rig, root, "b");
            final Credential c = leaf(rig, root, "c");
            // A leaf that is never revoked, so the CRL is shown to list only revoked or held
            // serials.
            leaf(rig, root, "untouched");
            assertTrue(signedBy(cert(a), rig.keys.get("root")));
            rig.revocations.revoke(new RevokeCommand(a.credentialId(), RevocationReason.KEY_COMPROMISE, new SimpleAttributeSet()));
            rig.revocations.revoke(new RevokeCommand(b.credentialId(), RevocationReason.SUPERSEDED, new SimpleAttributeSet()));
            rig.revocations.hold(new HoldCommand(c.credentialId(), new SimpleAttributeSet()));
            assertEquals(RevocationReason.CERTIFICATE_HOLD, rig.revocations.get(c.credentialId()).orElseThrow().reason());

            // A held certificate is listed on the CRL alongside the revoked ones.
            assertEquals(Set.of(a.serialOrUniqueId(), b.serialOrUniqueId(), c.serialOrUniqueId()), crlSerials(rig, root));
            rig.revocations.unhold(new UnholdCommand(c.credentialId(), new SimpleAttributeSet()));
            // After unhold, the held serial is gone from a newly generated CRL, while both
            // revocations remain.
            assertEquals(Set.of(a.serialOrUniqueId(), b.serialOrUniqueId()), crlSerials(rig, root));
        }
    }

    /**
     * Generates a new CRL on each call, verifies it against the rig's "root" key, and turns
     * serials into decimal strings to match serialOrUniqueId.
     */
    private static Set<String> crlSerials(PkiRig rig, PkiId ca) throws Exception {
        final var obj = rig.status.generate(new StatusObjectGenerateCommand(ca, StatusObjectType.CRL,
                BcX509CredentialFramework.FORMAT_ID, new SimpleAttributeSet()));
        final X509CRLHolder crl = new X509CRLHolder(obj.encoded().bytes());
        assertTrue(crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(rig.keys.get("root").getPublic())));
        // getRevokedCertificates is declared with a raw Collection, hence the unchecked
        // assignment.
        @SuppressWarnings("unchecked")
        final Collection<X509CRLEntryHolder> entries = crl.getRevokedCertificates();
        return entries.stream()
                .map(X509CRLEntryHolder::getSerialNumber).map(BigInteger::toString).collect(Collectors.toSet());
    }
}
