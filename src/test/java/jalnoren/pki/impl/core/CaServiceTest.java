/*
 * Exercises the CA service through a PkiRig built on a temporary directory and closed by
 * try-with-resources. The first test creates a self-signed root, imports a root certificate built
 * outside the service, and creates an intermediate under the root. It then lists CAs by kind,
 * format, subject and state, and retires the root, after which the root refuses new intermediates.
 * The second test sends commands that must fail and then checks that none of them left a CA record
 * behind.
 */
package jalnoren.pki.impl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.PkiRig;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.ca.CaCreateCommand;
import jalnoren.pki.api.ca.CaImportCommand;
import jalnoren.pki.api.ca.CaKind;
import jalnoren.pki.api.ca.CaQuery;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.ca.IntermediateCreateCommand;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;

class CaServiceTest {

    /**
     * Every command here uses the X.509 format id of the Bouncy Castle framework.
     */
    static final FormatId X509 = BcX509CredentialFramework.FORMAT_ID;

    /**
     * Only the encoded certificate varies between imports; subject, profile "root", key reference
     * and empty attributes stay fixed, so each import probes only the handling of the encoding.
     */
    static CaImportCommand importCommand(EncodedObject cert) {
        return new CaImportCommand(X509, new SubjectRef("CN=Imported"), "root", new KeyRef("jalnoren-lib:imported.prv"), cert,
                new SimpleAttributeSet());
    }

    @Test
    void createsImportsAndManagesCas(@TempDir Path dir) throws Exception {
        // The rig holds Ed25519 key pairs named "root" and "sub", reachable through rig.keys by
        // those names.
        try (PkiRig rig = new PkiRig(dir, "Ed25519", "root", "sub")) {
            final PkiId root = X509FlowTest.createRoot(rig);
            final CaRecord rootCa = rig.cas.getCa(root);
            // The root's first CA credential is its certificate. The test expects it to be
            // self-issued (issuer equals subject) and signed by the rig's "root" key.
            final X509CertificateHolder rootCert = new X509CertificateHolder(rootCa.caCredentials().get(0).encoded().bytes());
            assertEquals(rootCert.getIssuer(), rootCert.getSubject());
            assertTrue(rootCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(rig.keys.get("root").getPublic())));
            assertEquals(CaKind.ROOT, rootCa.kind());

            final KeyPair kp = PkiRig.keyPair("SHA256withECDSA");
            // A self-signed ECDSA certificate with serial number 10, built directly with Bouncy
            // Castle rather than through the service.
            final byte[] der = new JcaX509v3CertificateBuilder(new X500Name("CN=Imported"), BigInteger.TEN,
                    Date.from(Instant.parse("2026-01-01T00:00:00Z")), Date.from(Instant.parse("2036-01-01T00:00:00Z")),
                    new X500Name("CN=Imported"), kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
            final PkiId imported = rig.cas.importRoot(importCommand(new EncodedObject(Encoding.DER, der)));
            final var importedCred = rig.cas.getCa(imported).caCredentials().get(0);
            // The serial is expected as its decimal string, and notAfter is taken from the
            // imported certificate.
            assertEquals("10", importedCred.serialOrUniqueId());
            assertEquals(Instant.parse("2036-01-01T00:00:00Z"), importedCred.validity().notAfter());
            // DER bytes labelled as PEM are refused, and so is a single byte labelled DER; both
            // are refused with PkiException.
            assertThrows(PkiException.class, () -> rig.cas.importRoot(importCommand(new EncodedObject(Encoding.PEM, der))));
            assertThrows(PkiException.class, () -> rig.cas.importRoot(importCommand(new EncodedObject(Encoding.DER, new byte[] {1}))));

            final PkiId sub = rig.cas.createIntermediate(new IntermediateCreateCommand(X509, root, new SubjectRef("CN=Sub"), "sub",
                    Optional.of(PkiRig.keyRef("sub")), new SimpleAttributeSet()));
            // CaQuery fields in order: kind, state, format, subject. Only sub is INTERMEDIATE, and
            // only the imported CA has the subject CN=Imported.
            assertEquals(List.of(sub), ids(rig.cas.listCas(new CaQuery(Optional.of(CaKind.INTERMEDIATE), Optional.empty(),
                    Optional.of(X509), Optional.empty()))));
            assertEquals(List.of(imported), ids(rig.cas.listCas(new CaQuery(Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.of(new SubjectRef("CN=Imported"))))));

            // After the root is retired with a reason, a filter on RETIRED returns just the root.
            rig.cas.setCaState(root, CaState.RETIRED, "superseded");
            assertEquals(CaState.RETIRED, rig.cas.getCa(root).state());
            assertEquals(List.of(root), ids(rig.cas.listCas(new CaQuery(Optional.empty(), Optional.of(CaState.RETIRED),
                    Optional.empty(), Optional.empty()))));
            // A retired root refuses to create a further intermediate.
            assertThrows(PkiException.class, () -> rig.cas.createIntermediate(new IntermediateCreateCommand(X509, root,
                    new SubjectRef("CN=Sub2"), "sub", Optional.of(PkiRig.keyRef("sub")), new SimpleAttributeSet())));
            // A blank reason is refused with IllegalArgumentException, a different exception type
            // from the PkiException refusals above.
            assertThrows(IllegalArgumentException.class, () -> rig.cas.setCaState(root, CaState.ACTIVE, " "));
        }
    }

    @Test
    void refusesWhatCannotBeCreated(@TempDir Path dir) throws Exception {
        // Only a "root" key is in this rig.
        try (PkiRig rig = new PkiRig(dir, "SHA256withECDSA", "root")) {
            // A root with no key reference is refused.
            assertThrows(PkiException.class, () -> rig.cas.createRoot(new CaCreateCommand(X509, new SubjectRef("CN=R"), "root",
                    Optional.empty(), new SimpleAttributeSet())));
            // A format id with no registered framework is refused.
            assertThrows(PkiException.class, () -> rig.cas.createRoot(new CaCreateCommand(new FormatId("other"),
                    new SubjectRef("CN=R"), "root", Optional.of(PkiRig.keyRef("root")), new SimpleAttributeSet())));
            // The parent CA id does not exist.
            assertThrows(PkiException.class, () -> rig.cas.createIntermediate(new IntermediateCreateCommand(X509,
                    new PkiId("ca:none"), new SubjectRef("CN=S"), "sub", Optional.of(PkiRig.keyRef("root")), new SimpleAttributeSet())));
            // A key the keyring does not hold: signing fails, so nothing is stored.
            rig.keys.put("ghost", PkiRig.keyPair("SHA256withECDSA"));
            assertThrows(PkiException.class, () -> rig.cas.createRoot(new CaCreateCommand(X509, new SubjectRef("CN=G"), "root",
                    Optional.of(PkiRig.keyRef("ghost")), new SimpleAttributeSet())));
            // None of the four refused commands left a record, so an unfiltered listing is empty.
            assertEquals(List.of(), rig.cas.listCas(new CaQuery(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty())));
        }
    }

    /**
     * Reduces records to their CA ids, keeping the listing's order so that list equality can be
     * asserted.
     */
    static List<PkiId> ids(List<CaRecord> cas) {
        return cas.stream().map(CaRecord::caId).toList();
    }
}
