/*
 * Checks proof of possession by verifying the self-signature of a PKCS#10 CSR stored as a bytes
 * attribute, using the public key carried in that same CSR. When the policy does not require the
 * check, it reports NOT_PRESENT without looking at the request. Otherwise every problem becomes a
 * FAILED result with a short reason, and only a valid signature gives VERIFIED. Null arguments are
 * the only case that throws.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.util.Optional;

import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import jalnoren.pki.api.attr.AttributeValue;
import jalnoren.pki.api.issuance.VerificationPolicy;
import jalnoren.pki.api.request.ParsedCertificationRequest;
import jalnoren.pki.api.request.ProofOfPossessionResult;
import jalnoren.pki.api.request.ProofOfPossessionStatus;
import jalnoren.pki.spi.framework.ProofOfPossessionVerifier;

public final class BcX509ProofOfPossessionVerifier implements ProofOfPossessionVerifier {

	@Override
	public ProofOfPossessionResult verify(ParsedCertificationRequest request, VerificationPolicy policy) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (policy == null) {
			throw new IllegalArgumentException("policy must not be null");
		}
		// NOT_PRESENT is returned here even when the request does carry a CSR.
		if (!policy.requireProofOfPossession()) {
			return new ProofOfPossessionResult(ProofOfPossessionStatus.NOT_PRESENT, Optional.empty());
		}

		Optional<AttributeValue> csrDerOpt = request.attributes().get(BcX509Attributes.CSR_DER);
		// An absent attribute and one of the wrong variant give the same reason.
		if (csrDerOpt.isEmpty() || !(csrDerOpt.get() instanceof AttributeValue.BytesValue)) {
			return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of("CSR payload not present"));
		}

		byte[] csrDer = ((AttributeValue.BytesValue) csrDerOpt.get()).value();

		try {
			PKCS10CertificationRequest csr;
			// The parse is wrapped separately so that malformed DER reports "Invalid CSR" rather
			// than the generic reason.
			try {
				csr = new PKCS10CertificationRequest(csrDer);
			} catch (Exception ex) {
				return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of("Invalid CSR"));
			}

			// The verifier is built from the CSR's own key, so success shows that whoever signed
			// the CSR holds that key's private half. The check does not compare this key with any
			// other field of the request.
			ContentVerifierProvider cvp = new JcaContentVerifierProviderBuilder()
					.build(csr.getSubjectPublicKeyInfo());

			boolean ok = csr.isSignatureValid(cvp);
			if (ok) {
				return new ProofOfPossessionResult(ProofOfPossessionStatus.VERIFIED, Optional.empty());
			}
			return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of("CSR signature invalid"));
		} catch (OperatorCreationException ex) {
			return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of("Verifier unavailable"));
		} catch (Exception ex) {
			return new ProofOfPossessionResult(ProofOfPossessionStatus.FAILED, Optional.of("Verification failed"));
		}
	}
}
