package jalnoren.pki.api.ca;

/**
 * Kind of CA.
 */
public enum CaKind {

    /**
     * Self-signed root CA.
     */
    ROOT,

    /**
     * Intermediate CA issued by another CA.
     */
    INTERMEDIATE
}
