/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.sphincsplus;

import jalnoren.core.spec.AlgorithmKeySpec;

/** SPHINCS+ public key, as X.509 SubjectPublicKeyInfo DER. */
public record SphincsPlusPublicKeySpec(byte[] encoded) implements AlgorithmKeySpec {
}
