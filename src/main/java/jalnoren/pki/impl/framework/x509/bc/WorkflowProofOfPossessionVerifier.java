/*
 * Checks a CSR's proof of possession by having a SignatureWorkflow verify the CSR's own signature
 * over its request info, using the public key the CSR carries. verify checks the policy and the
 * CSR bytes in the request attributes, then parses the PKCS#10 request, encodes the key and
 * request info, and maps the algorithm. It returns a FAILED or NOT_SUPPORTED result at the first
 * step that cannot proceed. The assembled verify request is submitted once and its status is read
 * straight afterwards, so only a workflow that has finished by then can yield VERIFIED.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.audit.AccessContext;
import jalnoren.pki.api.audit.Principal;
import jalnoren.pki.api.audit.Purpose;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionResult;
import jalnoren.pki.api.request.ProofOfPossessionStatus;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.framework.ProofOfPossessionVerifier;

public final class WorkflowProofOfPossessionVerifier implements ProofOfPossessionVerifier {

    private static final Purpose PURPOSE = new Purpose("CSR_POP");
    private static final Principal SYSTEM = new Principal("SYSTEM", "pki");

    private final SignatureWorkflow workflow;

    public WorkflowProofOfPossessionVerifier(SignatureWorkflow workflow) {
        this.workflow = Objects.requireNonNull(workflow, "workflow");
    }

    @Override
    public ProofOfPossessionResult verify(ParsedCertificationRequest request, VerificationPolicy policy) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        if (policy == null) {
            throw new IllegalArgumentException("policy must not be null");
        }

        // When the policy does not require proof of possession, nothing is checked and NOT_PRESENT
        // is returned, even if a CSR is attached.
        if (!policy.requireProofOfPossession()) {
            return new ProofOfPossessionResult(ProofOfPossessionStatus.NOT_PRESENT, Optional.empty());
        }

        // The steps below turn expected parse and encoding errors into FAILED results instead of
        // exceptions.
        Optional<byte[]> csrDer = extractCsrDer(request);
        if (csrDer.isEmpty()) {
            return failed("CSR payload not present");
        }

        Optional<PKCS10CertificationRequest> csr = parseCsr(csrDer.get());
        if (csr.isEmpty()) {
            return failed("Invalid CSR");
        }

        Optional<byte[]> spkiDer = extractSpkiDer(csr.get());
        if (spkiDer.isEmpty()) {
            return failed("CSR SPKI missing");
        }

        // The signed portion is the CertificationRequestInfo re-encoded as DER, which is what the
        // CSR signature covers.
        CertificationRequest csrAsn1 = csr.get().toASN1Structure();
        Optional<byte[]> tbs = encodeCertificationRequestInfo(csrAsn1.getCertificationRequestInfo());
        if (tbs.isEmpty()) {
            return failed("CSR TBS encoding failed");
        }

        // An OID outside OidAlgorithmMapper's table gives NOT_SUPPORTED rather than FAILED, e.g.
        // for an RSASSA-PSS CSR.
        String algorithmId = OidAlgorithmMapper.toJalnoRenAlgorithmId(csrAsn1.getSignatureAlgorithm());
        if (algorithmId == null) {
            return new ProofOfPossessionResult(ProofOfPossessionStatus.NOT_SUPPORTED,
                    Optional.of("Unsupported CSR algorithm"));
        }

        // The BIT STRING contents are taken as the raw signature bytes.
        byte[] signature = extractSignatureBytes(csrAsn1.getSignature());
        SignatureWorkflow.VerifyRequest verifyRequest = toVerifyRequest(request, algorithmId, tbs.get(), signature,
                spkiDer.get());

        return verifyWithWorkflow(verifyRequest);
    }

    private static Optional<byte[]> extractCsrDer(ParsedCertificationRequest request) {
        // Only a BytesValue under the CSR_DER attribute counts; a value of any other type is
        // treated as no CSR.
        Optional<AttributeValue> csrDer = request.attributes().get(BcX509Attributes.CSR_DER);
        if (csrDer.isEmpty() || !(csrDer.get() instanceof AttributeValue.BytesValue)) {
            return Optional.empty();
        }
        return Optional.of(((AttributeValue.BytesValue) csrDer.get()).value());
    }

    private static Optional<PKCS10CertificationRequest> parseCsr(byte[] csrDer) {
        try {
            return Optional.of(new PKCS10CertificationRequest(csrDer));
        } catch (IOException | IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    private static Optional<byte[]> extractSpkiDer(PKCS10CertificationRequest csr) {
        try {
            return Optional.of(csr.getSubjectPublicKeyInfo().getEncoded());
        } catch (IOException | IllegalStateException ex) {
            return Optional.empty();
        }
    }

    private static Optional<byte[]> encodeCertificationRequestInfo(
            CertificationRequestInfo certificationRequestInfo) {
        try {
            return Optional.of(certificationRequestInfo.getEncoded(Encoding.DER.name()));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    private static byte[] extractSignatureBytes(ASN1BitString signatureBits) {
        return signatureBits.getOctets();
    }

    private static SignatureWorkflow.VerifyRequest toVerifyRequest(ParsedCertificationRequest request,
            String algorithmId, byte[] tbsDer, byte[] signature, byte[] spkiDer) {
        // The access context ties the check to the request id and format id under the CSR_POP
        // purpose.
        AccessContext accessContext = new AccessContext(SYSTEM, PURPOSE, Optional.of(request.requestId()),
                Optional.of(request.formatId()));

        // The signature is sent as BINARY and the key as a DER SPKI, with no key reference and a
        // deadline 30 seconds from now.
        return new SignatureWorkflow.VerifyRequest(accessContext, algorithmId, new EncodedObject(Encoding.DER, tbsDer),
                new EncodedObject(Encoding.BINARY, signature), Optional.empty(),
                Optional.of(new EncodedObject(Encoding.DER, spkiDer)), Optional.of(Instant.now().plusSeconds(30)));
    }

    private ProofOfPossessionResult verifyWithWorkflow(SignatureWorkflow.VerifyRequest verifyRequest) {
        // Status is read exactly once, straight after submission; a null or non-terminal status is
        // reported as FAILED and not retried.
        PkiId verifyOperationId = workflow.submitVerify(verifyRequest);
        SignatureWorkflow.OperationStatus status = workflow.status(verifyOperationId);
        if (status == null) {
            return failed("Verifier returned no status");
        }
        if (!status.isTerminal()) {
            return failed("Verifier not completed");
        }

        // VERIFIED requires a SUCCEEDED state and a result whose verified flag is present and
        // true; a present false flag means the signature was checked and rejected.
        if (status.state() == SignatureWorkflow.State.SUCCEEDED && !status.result().isEmpty()
                && !status.result().get().verified().isEmpty()) {
            boolean verified = status.result().get().verified().get();
            if (verified) {
                return new ProofOfPossessionResult(ProofOfPossessionStatus.VERIFIED, Optional.empty());
            }
            return failed("CSR signature invalid");
        }

        // Covers terminal states other than success, and successes that carry no verified flag.
        return failed("Verification failed");
    }

    private static ProofOfPossessionResult failed(String reason) {
        return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of(reason));
    }
}
