/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.spec;

/**
 * Parameters of a crypto context: for RSA and ECDSA, the JCA name of the message digest (for
 * example {@code "SHA256"}).
 */
public record ContextSpec(String digest) {

    public ContextSpec {
        if (digest == null || digest.isBlank()) {
            throw new IllegalArgumentException("digest must not be null/blank");
        }
    }
}
