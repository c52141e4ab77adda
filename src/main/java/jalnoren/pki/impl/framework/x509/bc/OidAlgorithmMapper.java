/*
 * Looks up a fixed table that turns dotted signature algorithm OIDs into the algorithm names used
 * elsewhere in this framework, returning null for anything not in the table. The
 * AlgorithmIdentifier overload unwraps the OID and treats each missing piece as unmapped, while
 * the String overload requires a non-null argument.
 */
package jalnoren.pki.impl.framework.x509.bc;

import java.util.Map;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** Maps signature algorithm OIDs to JalnoRen-PKI algorithm identifier strings. */
public final class OidAlgorithmMapper {

    /**
     * Immutable table of RSA PKCS#1, ECDSA and EdDSA signature OIDs; lookup uses only the OID, so
     * any algorithm parameters are ignored.
     */
    private static final Map<String, String> OID_TO_JALNOREN_ALG = Map
            .ofEntries(Map.entry("1.2.840.113549.1.1.11", "SHA256withRSA"), // sha256WithRSAEncryption
                    Map.entry("1.2.840.113549.1.1.12", "SHA384withRSA"),    // sha384WithRSAEncryption
                    Map.entry("1.2.840.113549.1.1.13", "SHA512withRSA"),    // sha512WithRSAEncryption
                    Map.entry("1.2.840.113549.1.1.5", "SHA1withRSA"),       // sha1WithRSAEncryption
                    Map.entry("1.2.840.10045.4.3.2", "SHA256withECDSA"),
                    Map.entry("1.2.840.10045.4.3.3", "SHA384withECDSA"),
                    Map.entry("1.2.840.10045.4.3.4", "SHA512withECDSA"),
                    Map.entry("1.2.840.10045.4.1", "SHA1withECDSA"),        // ecdsa-with-SHA1
                    Map.entry("1.3.101.112", "Ed25519"),                    // id-Ed25519
                    Map.entry("1.3.101.113", "Ed448"));                     // id-Ed448

    private OidAlgorithmMapper() {
    }

    /** @return JalnoRen algorithm id or null if OID is not mapped. */
    public static String toJalnoRenAlgorithmId(AlgorithmIdentifier sigAlg) {
        // A null identifier, a missing OID and a blank id all return null, so callers need only
        // one null check.
        if (sigAlg == null) {
            return null;
        }
        ASN1ObjectIdentifier oid = sigAlg.getAlgorithm();
        if (oid == null) {
            return null;
        }
        String id = oid.getId();
        if (id == null || id.isBlank()) {
            return null;
        }
        return OID_TO_JALNOREN_ALG.get(id);
    }

    /** @return JalnoRen algorithm id or null if OID is not mapped. */
    public static String toJalnoRenAlgorithmId(String oid) {
        // Unlike the other overload, a null OID string throws NullPointerException, while a blank
        // one returns null.
        Objects.requireNonNull(oid, "oid");
        if (oid.isBlank()) {
            return null;
        }
        return OID_TO_JALNOREN_ALG.get(oid);
    }
}
