/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.spec;

/** Encoded key material for {@code CryptoAlgorithms.importPublic}. */
public interface AlgorithmKeySpec {

    /** The key's encoding: for a public key, its X.509 SubjectPublicKeyInfo DER. */
    byte[] encoded();
}
