/*
 * Example: a user's program wiring the jalnoren.pki library from its real classes. It writes
 * only under the folder given as its second argument, or under a new temporary folder.
 *
 * Usage: PkiExample [signatureAlgorithm (default SHA256withECDSA)] [workFolder]
 */

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.SubjectRef;
import jalnoren.pki.api.attr.AttributeAccessPolicy;
import jalnoren.pki.api.attr.AttributeCatalogue;
import jalnoren.pki.api.attr.AttributeDefinition;
import jalnoren.pki.api.attr.AttributeId;
import jalnoren.pki.api.attr.AttributeMeta;
import jalnoren.pki.api.attr.AttributeSensitivity;
import jalnoren.pki.api.attr.AttributeStability;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.attr.AttributeValueType;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.AccessDecision;
import jalnoren.pki.api.audit.AuditEvent;
import jalnoren.pki.api.audit.AuditQuery;
import jalnoren.pki.api.audit.AuditService;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.api.ca.CaCreateCommand;
import jalnoren.pki.api.ca.CaRecord;
import jalnoren.pki.api.ca.IntermediateCreateCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.RequestStorePolicy;
import jalnoren.pki.api.revocation.RevocationReason;
import jalnoren.pki.api.revocation.RevokeCommand;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.api.status.StatusObjectType;
import jalnoren.pki.impl.audit.DefaultAttributeGovernanceService;
import jalnoren.pki.impl.core.DefaultCaService;
import jalnoren.pki.impl.core.DefaultCertificationRequestService;
import jalnoren.pki.impl.core.DefaultIssuanceService;
import jalnoren.pki.impl.core.DefaultRevocationService;
import jalnoren.pki.impl.core.DefaultStatusObjectService;
import jalnoren.pki.impl.core.async.PkiSigningBus;
import jalnoren.pki.impl.core.attr.SimpleAttributeSet;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialFramework;
import jalnoren.pki.impl.framework.x509.bc.BcX509CredentialIssuerBackend;
import jalnoren.pki.impl.framework.x509.bc.BcX509StatusObjectGenerator;
import jalnoren.pki.impl.framework.x509.bc.WorkflowProofOfPossessionVerifier;
import jalnoren.pki.spi.audit.AuditSink;
import jalnoren.pki.spi.bootstrap.PkiBootstrap;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.store.PkiStore;

/**
 * Runs one end-to-end flow in main: JDK key pairs, bootstrap from system properties, service
 * wiring, root and intermediate CA, a checked and stored request, an issued leaf, its revocation,
 * a CRL, one governed attribute read with an audit search, then shutdown.
 */
public class PkiExample {

    /**
     * Key refs take the form PREFIX + alias + ".prv", as keyRef builds them, and alias() cuts them
     * back. For example, "root" becomes "jalnoren-lib:root.prv", which names the "root.prv" entry
     * of the keyring written below.
     */
    private static final String PREFIX = "jalnoren-lib:";
    /**
     * Passed unchanged to the issuer backend, the status-object generator and the CA service, each
     * of which also gets the signing bus.
     */
    private static final Duration TTL = Duration.ofSeconds(30);

    /**
     * Both arguments are optional, and every checked exception is left to end the program.
     */
    public static void main(String[] args) throws Exception {
        final String alg = args.length > 0 ? args[0] : "SHA256withECDSA";
        // createDirectories also succeeds when the folder already exists, so a run can reuse a
        // folder; without a second argument a new temporary folder is made.
        final Path work = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : Files.createTempDirectory("pki-example-");
        System.out.println("algorithm: " + alg + ", folder: " + work);

        // 1. Key pairs from the JDK, written to a keyring in the stand-in's text format.
        final Map<String, KeyPair> keys = new HashMap<>();
        // Each alias adds two lines after this header, "<alias>.prv <family> <base64 DER>" and the
        // matching ".pub" line, both using the same family word.
        final StringBuilder keyring = new StringBuilder("# alias algorithm base64-DER\n");
        // These three aliases are the only names that keyRef and alias() are later used with; a
        // ref to any other alias would find no key in the map.
        for (String alias : List.of("root", "intermediate", "leaf")) {
            // The key type follows the signature algorithm, so the CSR and the CA keys can all be
            // signed under alg.
            final KeyPair kp = generate(alg);
            keys.put(alias, kp);
            // For example, "SHA256withECDSA" gives the family "ECDSA" and "SHA256withRSA" gives
            // "RSA"; any other name is written as given.
            keyring.append(alias).append(".prv ").append(family(alg)).append(' ')
                    .append(Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())).append('\n')
                    .append(alias).append(".pub ").append(family(alg)).append(' ')
                    .append(Base64.getEncoder().encodeToString(kp.getPublic().getEncoded())).append('\n');
        }
        // Files.writeString with no options creates or truncates the file, so reusing a folder
        // replaces the old keyring rather than appending to it.
        final Path keyringPath = Files.writeString(work.resolve("keyring.txt"), keyring);

        // 2. Configuration by system properties, providers through PkiBootstrap.
        System.setProperty("jalnoren.pki.store.root", work.resolve("store").toString());
        // The file audit sink is cast to AuditService below, so searching depends on the opened
        // sink also implementing that interface.
        System.setProperty("jalnoren.pki.audit", "file");
        System.setProperty("jalnoren.pki.audit.root", work.resolve("audit").toString());
        // All of these properties must be set before the PkiBootstrap calls below, which take
        // their configuration from them.
        System.setProperty("jalnoren.pki.crypto.workflow.keyringPath", keyringPath.toString());
        // This path is read back from the property when the bus is built, so the bus and this
        // setting name the same file.
        System.setProperty("jalnoren.pki.async.logPath", work.resolve("async").resolve("signing.log").toString());
        final PkiStore store = PkiBootstrap.openStore();
        final AuditSink audit = PkiBootstrap.openAudit();
        final SignatureWorkflow workflow = PkiBootstrap.openSignatureWorkflow();
        // The cast is needed for wired(...) and FORMAT_ID; it throws ClassCastException if the
        // bootstrap returns another framework type.
        final BcX509CredentialFramework framework = (BcX509CredentialFramework) PkiBootstrap.openCredentialFramework();

        // 3. Wiring.
        final PkiSigningBus bus = new PkiSigningBus(store, workflow, Path.of(System.getProperty("jalnoren.pki.async.logPath")));
        // wired(...) returns the framework with the issuer backend, CRL generator and
        // proof-of-possession verifier attached. Every service below gets this wired instance, not
        // the bare one from the bootstrap.
        final BcX509CredentialFramework wired = framework.wired(new BcX509CredentialIssuerBackend(bus, alg, TTL),
                new BcX509StatusObjectGenerator(bus, alg, TTL), new WorkflowProofOfPossessionVerifier(workflow));
        // The lambda turns a key ref into the DER public key of its alias. For example,
        // "jalnoren-lib:intermediate.prv" becomes "intermediate" and then that pair's
        // getPublic().getEncoded(). An alias that is missing from the map gives a null pair and a
        // NullPointerException.
        final DefaultCaService cas = new DefaultCaService(store, wired,
                ref -> new EncodedObject(Encoding.DER, keys.get(alias(ref)).getPublic().getEncoded()), bus, alg, TTL);
        final DefaultCertificationRequestService requests = new DefaultCertificationRequestService(store, wired);
        final DefaultIssuanceService issuance = new DefaultIssuanceService(store, wired);
        // Unlike the other services, this one takes only the store and no framework.
        final DefaultRevocationService revocations = new DefaultRevocationService(store);
        final DefaultStatusObjectService status = new DefaultStatusObjectService(store, wired);
        // See the note on the audit setting: the sink object also serves the search used at the
        // end.
        final AuditService auditService = (AuditService) audit;
        // The policy lambda answers ALLOW for every definition, action and context, so a read is
        // only ever denied here by the service itself.
        final DefaultAttributeGovernanceService governance = new DefaultAttributeGovernanceService(
                (definition, action, context) -> AccessDecision.ALLOW, auditService, Clock.systemUTC());

        // 4. The main flow.
        final PkiId rootId = cas.createRoot(new CaCreateCommand(BcX509CredentialFramework.FORMAT_ID,
                new SubjectRef("CN=Example Root CA,O=Example"), "root-ca", Optional.of(keyRef("root")), new SimpleAttributeSet()));
        // The record is read back from the store to print the subject the CA was saved with.
        final CaRecord root = cas.getCa(rootId);
        System.out.println("root CA created: id=" + rootId + " subject=" + root.subjectRef().value());

        // The intermediate names rootId as its parent, so it is created only after the root
        // exists.
        final PkiId subId = cas.createIntermediate(new IntermediateCreateCommand(BcX509CredentialFramework.FORMAT_ID, rootId,
                new SubjectRef("CN=Example Issuing CA,O=Example"), "intermediate-ca", Optional.of(keyRef("intermediate")),
                new SimpleAttributeSet()));
        // Takes the first of the CA's credentials; this line throws if the list is empty.
        final Credential subCert = cas.getCa(subId).caCredentials().get(0);
        System.out.println("intermediate CA created: id=" + subId + " subject=" + subCert.subjectRef().value()
                + " serial=" + subCert.serialOrUniqueId());

        // The PKCS#10 request is signed with the leaf's own private key under alg, which is what
        // the proof-of-possession check verifies against the public key inside it.
        final byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=leaf.example.org,O=Example"),
                keys.get("leaf").getPublic()).build(new JcaContentSignerBuilder(alg).build(keys.get("leaf").getPrivate()))
                .getEncoded();
        final ParsedCertificationRequest parsed = requests.parse(
                new CertificationRequest(BcX509CredentialFramework.FORMAT_ID, new EncodedObject(Encoding.DER, csr)));
        // The result's status is only printed; the flow continues whatever that status is.
        final var pop = requests.verifyProofOfPossession(parsed, new VerificationPolicy(true, Optional.empty()));
        // With STORE_ALWAYS the request is saved, and the returned id is used to confirm through
        // get(...) that it can be read back.
        final PkiId requestId = requests.store(parsed, RequestStorePolicy.STORE_ALWAYS);
        System.out.println("request parsed: id=" + parsed.requestId() + " subject=" + parsed.subjectRef().value()
                + " proof of possession=" + pop.status() + " stored=" + requests.get(requestId).isPresent());

        // The leaf is issued under subId, the intermediate, so its issuer is subCert; that is why
        // subCert's subject is printed as the issuer.
        final Credential leaf = issuance.issueEndEntity(new IssueEndEntityCommand(subId, parsed, "tls-server",
                Optional.empty(), new SimpleAttributeSet())).credential();
        System.out.println("end-entity certificate issued: serial=" + leaf.serialOrUniqueId() + " subject="
                + leaf.subjectRef().value() + " issuer=" + subCert.subjectRef().value() + " (" + leaf.issuerRef().caId() + ")");

        // The revocation is keyed by the credential id, not by the serial number.
        revocations.revoke(new RevokeCommand(leaf.credentialId(), RevocationReason.KEY_COMPROMISE, new SimpleAttributeSet()));
        // orElseThrow throws NoSuchElementException if no revocation was recorded for the leaf.
        System.out.println("certificate revoked: " + revocations.get(leaf.credentialId()).orElseThrow().reason());

        // The CRL is built for subId because that CA issued the revoked leaf, so its serial should
        // appear in the list.
        final StatusObject crlObject = status.generate(new StatusObjectGenerateCommand(subId, StatusObjectType.CRL,
                BcX509CredentialFramework.FORMAT_ID, new SimpleAttributeSet()));
        // Bouncy Castle returns a raw Collection here, hence the unchecked suppression.
        @SuppressWarnings("unchecked")
        final Collection<X509CRLEntryHolder> entries = new X509CRLHolder(crlObject.encoded().bytes()).getRevokedCertificates();
        // Serials are printed in decimal through BigInteger.toString, so they can be compared with
        // the serial printed for the leaf.
        System.out.println("CRL generated: id=" + crlObject.statusObjectId() + " revoked serials="
                + entries.stream().map(X509CRLEntryHolder::getSerialNumber).map(BigInteger::toString).toList());

        final AttributeId subjectAttr = new AttributeId("urn:example:leaf:subject");
        final AttributeDefinition definition = new AttributeDefinition(subjectAttr, "Leaf subject", AttributeValueType.STRING,
                false, AttributeSensitivity.PUBLIC, AttributeStability.STABLE, new AttributeAccessPolicy(true, true, Set.of()),
                new AttributeMeta("Subject of the issued leaf", List.of(), List.of(), List.of(), Map.of()));
        // The catalogue knows only this one definition: find gives empty for any other id, and
        // listAll has exactly one entry.
        final AttributeCatalogue catalogue = new AttributeCatalogue() {
            @Override
            public Optional<AttributeDefinition> find(AttributeId id) {
                return id.equals(subjectAttr) ? Optional.of(definition) : Optional.empty();
            }

            @Override
            public List<AttributeDefinition> listAll() {
                return List.of(definition);
            }
        };
        // The object id set here is the leaf's credential id, and the audit search below filters
        // on that same id.
        final AccessContext context = new AccessContext(new Principal("human", "CN=alice,O=Example"), new Purpose("READ"),
                Optional.of(leaf.credentialId()), Optional.of(leaf.formatId()));
        // The read uses a one-entry attribute set built on the spot; an empty Optional prints as
        // "(denied)".
        final Optional<AttributeValue> value = governance.read(catalogue, SimpleAttributeSet.builder()
                .put(subjectAttr, new AttributeValue.StringValue(leaf.subjectRef().value())).build(), subjectAttr, context);
        System.out.println("governed attribute read: " + subjectAttr.value() + " = " + value.map(Object::toString).orElse("(denied)"));
        // Only the fifth filter, the object id, is set, so the search returns every audited event
        // about the leaf.
        final List<AuditEvent> events = auditService.search(new AuditQuery(Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.of(leaf.credentialId()), Optional.empty()));
        // Map.get gives null when an event has no "decision" detail, and the line then prints
        // "decision=null".
        for (AuditEvent e : events) {
            System.out.println("audit event found: " + e.category() + " " + e.action() + " by " + e.principal().name()
                    + " decision=" + e.details().get("decision"));
        }

        // 5. Close what was opened.
        bus.close();
        // The workflow is closed after the bus, which signs through it, and the store last, since
        // the bus and services all use it.
        workflow.close();
        ((AutoCloseable) store).close();
        System.out.println("done");
    }

    private static KeyRef keyRef(String alias) {
        return new KeyRef(PREFIX + alias + ".prv");
    }

    /**
     * No check is made that the prefix is present; the first PREFIX.length() characters are cut
     * and then one trailing ".prv" or ".pub" is removed. For example, "jalnoren-lib:leaf.prv"
     * becomes "leaf".
     */
    private static String alias(KeyRef ref) {
        return ref.value().substring(PREFIX.length()).replaceAll("\\.(prv|pub)$", "");
    }

    private static String family(String alg) {
        return alg.endsWith("withECDSA") ? "ECDSA" : alg.endsWith("withRSA") ? "RSA" : alg;
    }

    /**
     * The ECDSA and RSA names get explicit parameters. Any other alg is taken as a JCA key
     * algorithm name and used with its default parameters, which works only where the same name
     * serves both as a signature and as a key-pair algorithm.
     */
    private static KeyPair generate(String alg) throws Exception {
        if (alg.endsWith("withECDSA")) {
            final KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            // "SHA384withECDSA" selects the P-384 curve, secp384r1; every other ECDSA name, for
            // example "SHA256withECDSA", selects secp256r1.
            g.initialize(new ECGenParameterSpec(alg.startsWith("SHA384") ? "secp384r1" : "secp256r1"));
            return g.generateKeyPair();
        }
        if (alg.endsWith("withRSA")) {
            final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // RSA keys are 2048 bits with the provider's default public exponent.
            g.initialize(2048);
            return g.generateKeyPair();
        }
        return KeyPairGenerator.getInstance(alg).generateKeyPair();
    }
}
