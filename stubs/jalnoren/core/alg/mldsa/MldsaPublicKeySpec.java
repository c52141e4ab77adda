/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.mldsa;

import jalnoren.core.spec.AlgorithmKeySpec;

/** ML-DSA public key, as X.509 SubjectPublicKeyInfo DER. */
public record MldsaPublicKeySpec(byte[] encoded) implements AlgorithmKeySpec {
}
