/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.ecdsa;

import jalnoren.core.spec.AlgorithmKeySpec;

/** ECDSA public key, as X.509 SubjectPublicKeyInfo DER. */
public record EcdsaPublicKeySpec(byte[] encoded) implements AlgorithmKeySpec {
}
