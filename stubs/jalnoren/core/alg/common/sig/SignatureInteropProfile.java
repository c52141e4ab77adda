/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.common.sig;

import java.io.IOException;

import jalnoren.core.context.SignatureContext;
import jalnoren.core.spec.ContextSpec;

/**
 * How a signature algorithm id, such as {@code SHA256withECDSA}, maps onto a context: its key
 * family, the context algorithm, the context's spec (null where none is needed), and the
 * conversion between the context's signature form and the form callers exchange. Only ECDSA
 * converts: internally r||s, externally DER.
 */
public record SignatureInteropProfile(String algorithmId, String keyAlgorithmId, String contextAlgorithmId,
        ContextSpec contextSpec) {

    private boolean ecdsa() {
        return "ECDSA".equals(contextAlgorithmId);
    }

    public byte[] internalToExternalSignature(byte[] internal) throws IOException {
        return ecdsa() ? SignatureContext.rawToDer(internal) : internal.clone();
    }

    /**
     * For ECDSA both halves are padded to the longer value; the verifying context, which knows its
     * key, reads the halves whatever their length.
     */
    public byte[] externalToInternalSignature(byte[] external) throws IOException {
        return ecdsa() ? SignatureContext.derToRaw(external, 0) : external.clone();
    }
}
