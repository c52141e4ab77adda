/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.alg.common.sig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jalnoren.core.spec.ContextSpec;

/** The known {@link SignatureInteropProfile}s, by signature algorithm id. */
public final class SignatureInteropProfiles {

    private static final Map<String, SignatureInteropProfile> PROFILES = new LinkedHashMap<>();

    static {
        for (String digest : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            for (String family : new String[] {"RSA", "ECDSA"}) {
                final String id = digest + "with" + family;
                PROFILES.put(id, new SignatureInteropProfile(id, family, family, new ContextSpec(digest)));
            }
        }
        for (String family : new String[] {"Ed25519", "Ed448"}) {
            PROFILES.put(family, new SignatureInteropProfile(family, family, family, null));
        }
    }

    private SignatureInteropProfiles() {
    }

    public static Set<String> algorithmIds() {
        return Set.copyOf(PROFILES.keySet());
    }

    public static Optional<SignatureInteropProfile> resolve(String algorithmId) {
        return Optional.ofNullable(PROFILES.get(algorithmId));
    }
}
