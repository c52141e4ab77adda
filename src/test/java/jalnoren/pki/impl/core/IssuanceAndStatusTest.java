/*
 * Tests issuance, bundles, revocation search and CRL history on a rig with a root CA. The first
 * test issues a leaf and expects the root certificate as the only supporting object. It rebuilds
 * the bundle from the credential id and checks that an issuer-key override is not used for
 * signing. Issuing from an unknown or disabled CA is refused, and so is a CRL for a disabled CA.
 * The second test revokes two leaves, searches revocations by reason, time window and CA, and
 * checks CRL history through getLatest and list filters.
 */
package jalnoren.pki.impl.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.PkiRig;
import jalnoren.pki.api.PkiException;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.issuance.BundleCommand;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.revocation.RevocationQuery;
import jalnoren.pki.api.revocation.RevocationReason;
import jalnoren.pki.api.revocation.RevokeCommand;
import jalnoren.pki.api.revocation.RevokedRecord;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectQuery;
import jalnoren.pki.api.status.StatusObjectType;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509Attributes;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;

class IssuanceAndStatusTest {

    static final String ALG = "SHA256withECDSA";

    /**
     * Issues under profile "leaf" with no override for the optional field and no attributes.
     */
    static IssueEndEntityCommand issue(PkiId ca, ParsedCertificationRequest request) {
        return new IssueEndEntityCommand(ca, request, "leaf", Optional.empty(), new SimpleAttributeSet());
    }

    /**
     * Generates a CRL for the CA in the X.509 format; each call adds an entry to the CA's status
     * history.
     */
    static StatusObject crl(PkiRig rig, PkiId ca) {
        return rig.status.generate(new StatusObjectGenerateCommand(ca, StatusObjectType.CRL, BcX509CredentialFramework.FORMAT_ID,
                new SimpleAttributeSet()));
    }

    @Test
    void issuanceChecksTheIssuerAndBuildsBundles(@TempDir Path dir) throws Exception {
        // "other" is a second key that the override in this test names as the issuer key.
        try (PkiRig rig = new PkiRig(dir, ALG, "root", "other")) {
            final PkiId root = X509FlowTest.createRoot(rig);
            final ParsedCertificationRequest request = X509FlowTest.parseNew(rig, "CN=leaf");
            final var bundle = rig.issuance.issueEndEntity(issue(root, request));
            final Credential leaf = bundle.credential();
            // Byte arrays compare by identity inside List.equals, so the contents are wrapped in
            // ByteBuffer, whose equals compares the remaining bytes; exactly one supporting
            // object, the root certificate, is expected.
            assertEquals(List.of(ByteBuffer.wrap(rig.cas.getCa(root).caCredentials().get(0).encoded().bytes())),
                    bundle.supportingObjects().stream().map(o -> ByteBuffer.wrap(o.bytes())).toList());
            // Rebuilding a bundle from the stored credential id returns the same credential.
            assertEquals(leaf.credentialId(), rig.issuance.buildBundle(new BundleCommand(leaf.credentialId(), Optional.empty(),
                    Optional.empty())).credential().credentialId());
            assertThrows(PkiException.class, () -> rig.issuance.buildBundle(new BundleCommand(new PkiId("x509:none"),
                    Optional.empty(), Optional.empty())));
            // The issuer CA's own key signs, whatever issuer key the caller's overrides name.
            final Credential named = rig.issuance.issueEndEntity(new IssueEndEntityCommand(root, request, "leaf", Optional.empty(),
                    SimpleAttributeSet.builder().put(BcX509Attributes.ISSUER_KEYREF,
                            new AttributeValue.StringValue(PkiRig.keyRef("other").value())).build())).credential();
            // The override named "other", yet the certificate verifies under the "root" key.
            assertTrue(X509FlowTest.signedBy(X509FlowTest.cert(named), rig.keys.get("root")));

            assertThrows(PkiException.class, () -> rig.issuance.issueEndEntity(issue(new PkiId("ca:none"), request)));
            // Disabling the root is expected to block both issuance and CRL generation for it.
            rig.cas.setCaState(root, CaState.DISABLED, "maintenance");
            assertThrows(PkiException.class, () -> rig.issuance.issueEndEntity(issue(root, request)));
            assertThrows(PkiException.class, () -> crl(rig, root));
        }
    }

    @Test
    void revocationSearchAndCrlHistory(@TempDir Path dir) throws Exception {
        try (PkiRig rig = new PkiRig(dir, ALG, "root")) {
            final PkiId root = X509FlowTest.createRoot(rig);
            final ParsedCertificationRequest request = X509FlowTest.parseNew(rig, "CN=leaf");
            // The same parsed request is issued twice, giving two separate credentials that are
            // revoked separately.
            final Credential a = rig.issuance.issueEndEntity(issue(root, request)).credential();
            final Credential b = rig.issuance.issueEndEntity(new IssueEndEntityCommand(root, request, "leaf", Optional.empty(),
                    SimpleAttributeSet.builder().put(BcX509Attributes.SERIAL, new AttributeValue.IntegerValue(42)).build())).credential();
            assertEquals("42", b.serialOrUniqueId());

            // Generated before any revocation, so it becomes the older of the two CRLs in the
            // history.
            final StatusObject empty = crl(rig, root);
            final RevokedRecord ra = rig.revocations.revoke(new RevokeCommand(a.credentialId(), RevocationReason.KEY_COMPROMISE,
                    new SimpleAttributeSet()));
            final RevokedRecord rb = rig.revocations.revoke(new RevokeCommand(b.credentialId(), RevocationReason.SUPERSEDED,
                    new SimpleAttributeSet()));
            // Revoking an unknown credential id is refused.
            assertThrows(PkiException.class, () -> rig.revocations.revoke(new RevokeCommand(new PkiId("x509:none"),
                    RevocationReason.UNSPECIFIED, new SimpleAttributeSet())));
            assertEquals(Optional.of(ra), rig.revocations.get(a.credentialId()));

            // The lower bound equal to a's revocation time still finds both records, so that bound
            // includes equal times; the same instant as an upper bound finds none, so that bound
            // excludes them.
            assertEquals(List.of(rb), rig.revocations.search(query(Optional.of(RevocationReason.SUPERSEDED), null, null)));
            assertEquals(2, rig.revocations.search(query(Optional.empty(), ra.revocationTime(), null)).size());
            assertEquals(List.of(), rig.revocations.search(query(Optional.empty(), null, ra.revocationTime())));
            // A CA filter naming a different CA excludes both records.
            assertEquals(List.of(), rig.revocations.search(new RevocationQuery(Optional.of(new PkiId("ca:other")),
                    Optional.empty(), Optional.empty(), Optional.empty())));

            // The pause makes the second CRL's thisUpdate later than the first, so getLatest and
            // the time-bounded list have a single answer.
            Thread.sleep(5);
            final StatusObject full = crl(rig, root);
            assertEquals(Optional.of(full.statusObjectId()),
                    rig.status.getLatest(root, StatusObjectType.CRL).map(StatusObject::statusObjectId));
            assertEquals(2, rig.status.list(new StatusObjectQuery(root, Optional.of(StatusObjectType.CRL), Optional.empty(),
                    Optional.empty())).size());
            // With an upper bound equal to the newer CRL's thisUpdate, only the older CRL is
            // listed, so that bound excludes equal times.
            assertEquals(List.of(empty.statusObjectId()), rig.status.list(new StatusObjectQuery(root, Optional.empty(),
                    Optional.empty(), Optional.of(full.thisUpdate()))).stream().map(StatusObject::statusObjectId).toList());
        }
    }

    /**
     * Turns null bounds into empty Optionals; the CA filter is always left empty.
     */
    static RevocationQuery query(Optional<RevocationReason> reason, Instant after, Instant before) {
        return new RevocationQuery(Optional.empty(), reason, Optional.ofNullable(after), Optional.ofNullable(before));
    }
}
