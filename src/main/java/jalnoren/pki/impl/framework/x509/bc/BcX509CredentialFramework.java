/*
 * Bundles the five parts the engine asks an X.509 credential framework for (request parser,
 * proof-of-possession verifier, issuer backend, status generator and attribute mapper) behind
 * getters that return the same instances on every call. The public constructor fills the issuer
 * and status slots with placeholders that throw UnsupportedOperationException, so parsing and
 * verification work at once while issuance and status generation need wiring. Each wired method
 * returns a new instance that keeps this one's parser and attribute mapper and swaps in the given
 * parts. The receiver is left unchanged, so callers must keep the returned object.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.util.Objects;

import jalnoren.pki.api.FormatId;
import jalnoren.pki.api.ca.IntermediateCertIssueCommand;
import jalnoren.pki.api.credential.Credential;
import jalnoren.pki.api.credential.CredentialBundle;
import jalnoren.pki.api.issuance.IssueEndEntityCommand;
import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;
import jalnoren.pki.spi.framework.CertificationRequestParser;
import jalnoren.pki.spi.framework.CredentialFramework;
import jalnoren.pki.spi.framework.CredentialIssuerBackend;
import jalnoren.pki.spi.framework.FrameworkAttributeMapper;
import jalnoren.pki.spi.framework.ProofOfPossessionVerifier;
import jalnoren.pki.spi.framework.StatusObjectGenerator;

/**
 * Minimal X509 / Bouncy Castle based {@link CredentialFramework} implementation.
 *
 * <p>
 * This implementation provides the plumbing required by the engine:
 * </p>
 * <ul>
 * <li>CSR parsing (PKCS#10 DER or PEM -> normalized ParsedCertificationRequest).</li>
 * <li>Proof-of-possession verification.</li>
 * <li>Issuance backend and status generation, once wired.</li>
 * </ul>
 */
public final class BcX509CredentialFramework implements CredentialFramework {

    /** Stable format id for X509 credentials. */
    public static final FormatId FORMAT_ID = new FormatId("x509");

    /**
     * These fields are set once by the private constructor and are never null; wired copies them
     * into a new instance instead of changing them.
     */
    private final CertificationRequestParser requestParser;
    private final ProofOfPossessionVerifier popVerifier;
    private final CredentialIssuerBackend issuer;
    private final StatusObjectGenerator status;
    private final FrameworkAttributeMapper attributeMapper;

    /**
     * Default constructor.
     *
     * <p>
     * Default issuer backend and status generator throw {@link UnsupportedOperationException}.
     * Use {@link #wired(BcX509CredentialIssuerBackend, BcX509StatusObjectGenerator, ProofOfPossessionVerifier)} or
     * {@link #wired(BcX509CredentialIssuerBackend, BcX509StatusObjectGenerator)} to enable them.
     * </p>
     */
    public BcX509CredentialFramework() {
        // The parser, verifier and attribute mapper are real implementations; only the issuer and
        // status slots get placeholders.
        this(new BcX509CertificationRequestParser(), new BcX509ProofOfPossessionVerifier(),
                new UnsupportedIssuerBackend(), new UnsupportedStatusObjectGenerator(),
                new BcX509FrameworkAttributeMapper());
    }

    /**
     * Every public path creates instances through this constructor, so its null checks cover the
     * default constructor and both wired methods.
     */
    private BcX509CredentialFramework(CertificationRequestParser requestParser, ProofOfPossessionVerifier popVerifier,
            CredentialIssuerBackend issuer, StatusObjectGenerator status, FrameworkAttributeMapper attributeMapper) {
        this.requestParser = Objects.requireNonNull(requestParser, "requestParser");
        this.popVerifier = Objects.requireNonNull(popVerifier, "popVerifier");
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        this.status = Objects.requireNonNull(status, "status");
        this.attributeMapper = Objects.requireNonNull(attributeMapper, "attributeMapper");
    }

    /**
     * Convenience builder to wire issuance and status generation.
     */
    public BcX509CredentialFramework wired(BcX509CredentialIssuerBackend issuerBackend,
            BcX509StatusObjectGenerator statusObjectGenerator) {
        Objects.requireNonNull(issuerBackend, "issuerBackend");
        Objects.requireNonNull(statusObjectGenerator, "statusObjectGenerator");
        // Keeps this instance's popVerifier, so a verifier set earlier through the three-argument
        // wired survives a later two-argument call: wired(a, b, v).wired(c, d) still uses v.
        return new BcX509CredentialFramework(requestParser, popVerifier, issuerBackend, statusObjectGenerator,
                attributeMapper);
    }

    /**
     * Convenience builder to wire issuance, status generation and POP verification explicitly.
     */
    public BcX509CredentialFramework wired(BcX509CredentialIssuerBackend issuerBackend,
            BcX509StatusObjectGenerator statusObjectGenerator, ProofOfPossessionVerifier proofOfPossessionVerifier) {
        Objects.requireNonNull(issuerBackend, "issuerBackend");
        Objects.requireNonNull(statusObjectGenerator, "statusObjectGenerator");
        Objects.requireNonNull(proofOfPossessionVerifier, "proofOfPossessionVerifier");
        // Only the verifier is replaced here; requestParser and attributeMapper still come from
        // this instance, and the null checks above name the wired parameter in the error.
        return new BcX509CredentialFramework(requestParser, proofOfPossessionVerifier, issuerBackend,
                statusObjectGenerator, attributeMapper);
    }

    @Override
    public FormatId formatId() {
        return FORMAT_ID;
    }

    @Override
    public CertificationRequestParser requestParser() {
        return requestParser;
    }

    @Override
    public ProofOfPossessionVerifier proofOfPossessionVerifier() {
        return popVerifier;
    }

    @Override
    public CredentialIssuerBackend issuerBackend() {
        return issuer;
    }

    @Override
    public StatusObjectGenerator statusObjectGenerator() {
        return status;
    }

    @Override
    public FrameworkAttributeMapper attributeMapper() {
        return attributeMapper;
    }

    /**
     * Placeholder issuer: both issuance methods throw, so an unwired framework fails at its first
     * issuance call, not when it is built.
     */
    private static final class UnsupportedIssuerBackend implements CredentialIssuerBackend {
        @Override
        public CredentialBundle issueEndEntity(IssueEndEntityCommand command) {
            throw new UnsupportedOperationException("X.509 issuance backend not wired");
        }

        @Override
        public Credential issueIntermediateCertificate(IntermediateCertIssueCommand command) {
            throw new UnsupportedOperationException("X.509 issuance backend not wired");
        }
    }

    /**
     * Placeholder status generator, which fails on the first generate call in the same way as the
     * placeholder issuer.
     */
    private static final class UnsupportedStatusObjectGenerator implements StatusObjectGenerator {
        @Override
        public StatusObject generate(StatusObjectGenerateCommand command) {
            throw new UnsupportedOperationException("X.509 status object generator not wired");
        }
    }
}
