package jalnoren.pki.impl.framework.x509.bc;

import jalnoren.pki.api.attr.AttributeId;

/**
 * X.509 (Bouncy Castle) attribute ids.
 */
public final class BcX509Attributes {

    /**
     * This class is not instantiable; it only holds attribute id constants.
     */
    private BcX509Attributes() {
        // utility
    }

    /**
     * Raw DER bytes of the parsed PKCS#10 CSR.
     */
    public static final AttributeId CSR_DER = new AttributeId("urn:jalnoren:pki:x509:csr:der");

    /**
     * DER encoding of the subject's SubjectPublicKeyInfo.
     */
    public static final AttributeId SUBJECT_SPKI_DER = new AttributeId("urn:jalnoren:pki:x509:subject:spki");

    /**
     * Raw DER bytes of an issuer certificate.
     */
    public static final AttributeId ISSUER_CERT_DER = new AttributeId("urn:jalnoren:pki:x509:issuer:cert:der");

    /**
     * KeyRef to use for issuer signing.
     */
    public static final AttributeId ISSUER_KEYREF = new AttributeId("urn:jalnoren:pki:x509:issuer:keyref");

    /**
     * Subject DN of an intermediate CA certificate, as a string X.500 name. Only the intermediate
     * path reads this attribute. The end-entity path takes its subject from the request's
     * subjectRef.
     */
    public static final AttributeId SUBJECT_DN = new AttributeId("urn:jalnoren:pki:x509:subject:dn");

    /**
     * Serial of the issued certificate.
     */
    public static final AttributeId SERIAL = new AttributeId("urn:jalnoren:pki:x509:serial");
}
