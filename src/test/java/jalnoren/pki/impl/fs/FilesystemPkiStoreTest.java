/*
 * Tests the filesystem store and its helpers in a temporary directory. The store is opened on a
 * root, written through its put methods, closed and reopened to read back what was persisted; a
 * second open on a root that is still held is refused. History is exercised by writing the same CA
 * twice around a recorded instant and exporting snapshots, each of which is then opened as a store
 * of its own. Separate checks cover the codec on enum constants with bodies, the permissions of
 * files from FsOperations, and that repeated listing, writing and exporting leave no open
 * directories behind.
 */
package jalnoren.pki.impl.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.jupiter.api.io.TempDir;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.IssuerRef;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.Validity;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.ca.CaKind;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.CaState;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialStatus;
import jalnoren.pki.api.profile.CertificateProfile;
import jalnoren.pki.api.publication.PublicationRecord;
import jalnoren.pki.api.publication.PublicationStatus;
import jalnoren.pki.api.publication.PublicationTarget;
import jalnoren.pki.api.publication.PublicationTargetType;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;

class FilesystemPkiStoreTest {

    /**
     * Builds a credential whose validity ends at half a second and whose attribute is a negative
     * integer, so the round trip below compares sub-second instants and signed values.
     */
    static Credential credential(String id) {
        return new Credential(new PkiId(id), new FormatId("x509"), new IssuerRef(new PkiId("ca:1")), new SubjectRef("CN=a,O=b"),
                new Validity(Instant.parse("2026-01-01T00:00:00Z"), Instant.parse("2027-01-01T00:00:00.5Z")), "12345",
                new PkiId("spki:1"), "leaf", CredentialStatus.ISSUED, new EncodedObject(Encoding.DER, new byte[] {1, 2, 3}),
                SimpleAttributeSet.builder().put(new AttributeId("urn:a"), new AttributeValue.IntegerValue(-7)).build());
    }

    /**
     * Every CA record shares the id ca:1, so successive puts with different states write the same
     * CA.
     */
    static CaRecord ca(CaState state) {
        return new CaRecord(new PkiId("ca:1"), CaKind.ROOT, state, new KeyRef("k"), new SubjectRef("CN=CA"),
                List.of(credential("x509:ca")));
    }

    @Test
    void storesReadsBackAndReopens(@TempDir Path dir) throws Exception {
        final Path root = dir.resolve("store");
        final Credential cred = credential("x509:abc");
        try (FilesystemPkiStore store = new FilesystemPkiStore(root, FsPkiStoreOptions.defaults())) {
            store.putCredential(cred);
            // Writing a credential id that already exists throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> store.putCredential(cred));
            // The store holds a file lock on its root, so a second store on the same root in this
            // JVM fails with OverlappingFileLockException while the first is open.
            assertThrows(OverlappingFileLockException.class, () -> new FilesystemPkiStore(root, FsPkiStoreOptions.defaults()));
            // Ids that look like paths stay inside the store, each in a file of its own.
            store.putCredential(credential("../x/.."));
            // The percent-encoded form must not collide with the plain one; both read back under
            // their exact ids after reopening.
            store.putCredential(credential("..%2Fx%2F.."));
            // A profile id containing a slash is stored as well and read back after reopening.
            store.putProfile(new CertificateProfile("a/b", new FormatId("x509"), "p", List.of(), List.of(),
                    Optional.of(Duration.ofDays(1)), true));
            store.putCa(ca(CaState.ACTIVE));
            // A value that could not be read back is refused rather than stored.
            final Credential big = credential("x509:big");
            // A 300 KiB encoded body makes the put fail with IllegalStateException, and the read
            // below shows nothing was left under that id.
            assertThrows(IllegalStateException.class, () -> store.putCredential(new Credential(big.credentialId(),
                    big.formatId(), big.issuerRef(), big.subjectRef(), big.validity(), big.serialOrUniqueId(), big.publicKeyId(),
                    big.profileId(), big.status(), new EncodedObject(Encoding.DER, new byte[300 * 1024]), big.attributes())));
            assertEquals(Optional.empty(), store.getCredential(big.credentialId()));
        }
        try (var files = Files.walk(dir)) {
            // Every path created under the temporary directory lies under the store root, so none
            // of the path-like ids escaped it.
            assertTrue(files.filter(p -> !p.equals(dir)).allMatch(p -> p.startsWith(root)));
        }
        try (FilesystemPkiStore store = new FilesystemPkiStore(root, FsPkiStoreOptions.defaults())) {
            final Credential back = store.getCredential(cred.credentialId()).orElseThrow();
            // Comparing validity shows the half-second end instant survives the write and read.
            assertEquals(cred.validity(), back.validity());
            assertEquals(cred.attributes(), back.attributes());
            assertArrayEquals(cred.encoded().bytes(), back.encoded().bytes());
            assertEquals("../x/..", store.getCredential(new PkiId("../x/..")).orElseThrow().credentialId().value());
            assertEquals("..%2Fx%2F..", store.getCredential(new PkiId("..%2Fx%2F..")).orElseThrow().credentialId().value());
            assertEquals(Optional.of(Duration.ofDays(1)), store.getProfile("a/b").orElseThrow().maxValidity());
            assertEquals(Optional.empty(), store.getCredential(new PkiId("x509:none")));
        }
    }

    /**
     * SPECIAL has a body, so its runtime class is an anonymous subclass of Mode rather than Mode
     * itself.
     */
    enum Mode {
        PLAIN, SPECIAL {
        }
    }

    @Test
    void codecReadsBackEnumConstantsWithBodiesAndStreamsWriteOwnerOnlyFiles(@TempDir Path dir) throws Exception {
        // Decoding with Mode.class returns the same constant even though Mode.SPECIAL.getClass()
        // is not Mode.class.
        assertEquals(Mode.SPECIAL, FsCodec.decode(FsCodec.encode(Mode.SPECIAL), Mode.class));
        // The sub directory does not exist yet, so newOutputStream has to create the parent as
        // well as the file.
        final Path file = dir.resolve("sub").resolve("file.bin");
        try (var out = FsOperations.newOutputStream(file)) {
            out.write(1);
        }
        // The file is readable and writable by its owner only; getPosixFilePermissions needs a
        // POSIX file system.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
    }

    @Test
    void keepsHistoryAndExportsSnapshots(@TempDir Path dir) throws Exception {
        final Path root = dir.resolve("store");
        try (FilesystemPkiStore store = new FilesystemPkiStore(root, FsPkiStoreOptions.defaults())) {
            store.putCa(ca(CaState.ACTIVE));
            // The sleeps on both sides put the recorded instant strictly after the ACTIVE write
            // and before the RETIRED one.
            Thread.sleep(5);
            final Instant between = Instant.now();
            Thread.sleep(5);
            store.putCa(ca(CaState.RETIRED));
            store.putCredential(credential("x509:abc"));
            // Listing returns only the latest version of each CA, not its history.
            assertEquals(List.of(CaState.RETIRED), store.listCas().stream().map(CaRecord::state).toList());

            store.exportSnapshot(dir.resolve("then"), between);
            store.exportSnapshot(dir.resolve("now"), Instant.now());
            // An instant before any write has no state to export and is refused with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> store.exportSnapshot(dir.resolve("before"), Instant.EPOCH));

            // Listing, writing with history and exporting close every directory they open.
            store.putPublicationRecord(new PublicationRecord(new PkiId("pub:1"), Instant.now(), new PublicationTarget(
                    PublicationTargetType.FILESYSTEM, "t", new SimpleAttributeSet()), new PkiId("x509:abc"), "cert",
                    PublicationStatus.PUBLISHED));
            // The descriptor count needs the Unix-specific bean, so this test runs only on a
            // Unix-like JVM.
            final var os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            final long open = os.getOpenFileDescriptorCount();
            for (int i = 0; i < 20; i++) {
                store.listCas();
                store.listPublicationRecords();
                store.putCa(ca(CaState.RETIRED));
                store.exportSnapshot(dir.resolve("again" + i), Instant.now());
            }
            // Twenty rounds must add fewer than twenty descriptors, so leaking one per round from
            // any of the four calls fails the check.
            assertTrue(os.getOpenFileDescriptorCount() < open + 20, "open files grew by " + (os.getOpenFileDescriptorCount() - open));
        }
        // The export taken between the two writes opens as a store with the CA still ACTIVE.
        try (FilesystemPkiStore then = new FilesystemPkiStore(dir.resolve("then"), FsPkiStoreOptions.defaults())) {
            assertEquals(CaState.ACTIVE, then.getCa(new PkiId("ca:1")).orElseThrow().state());
            assertTrue(then.getCredential(new PkiId("x509:abc")).isPresent());
        }
        try (FilesystemPkiStore now = new FilesystemPkiStore(dir.resolve("now"), FsPkiStoreOptions.defaults())) {
            assertEquals(CaState.RETIRED, now.getCa(new PkiId("ca:1")).orElseThrow().state());
        }
    }
}
