/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.ed448;

import jalnoren.core.spec.AlgorithmKeySpec;

/** Ed448 public key, as X.509 SubjectPublicKeyInfo DER. */
public record Ed448PublicKeySpec(byte[] encoded) implements AlgorithmKeySpec {
}
