/*
 * Resolves a key reference to the DER bytes of its SubjectPublicKeyInfo.
 */
package jalnoren.pki.impl.core;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.KeyRef;

@FunctionalInterface
public interface PublicKeyInfoResolver {
    EncodedObject resolveSpkiDer(KeyRef keyRef);
}
