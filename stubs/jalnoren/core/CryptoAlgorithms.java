/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core;

import java.io.Closeable;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jcajce.interfaces.MLDSAKey;
import org.bouncycastle.jcajce.interfaces.SLHDSAKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import jalnoren.core.context.SignatureContext;
import jalnoren.core.spec.AlgorithmKeySpec;
import jalnoren.core.spec.ContextSpec;

/**
 * Creates crypto contexts over Bouncy Castle's JCA provider. Context algorithm ids are key
 * families: {@code RSA} and {@code ECDSA} (each needing a {@link ContextSpec} naming the digest),
 * {@code Ed25519}, {@code Ed448}, {@code ML-DSA}, {@code SLH-DSA} and {@code SPHINCS+}. Bouncy
 * Castle serves SPHINCS+ in its standardised form, SLH-DSA, so the two families share keys and
 * signatures here.
 */
public final class CryptoAlgorithms {

    private static final Provider PROVIDER = new BouncyCastleProvider();

    private static final Pattern SLH_DSA_SET = Pattern.compile("(128|192|256)([sf])");

    private CryptoAlgorithms() {
    }

    /** The context algorithm ids that work without a {@link ContextSpec}. */
    public static Set<String> available() {
        return Set.of("Ed25519", "Ed448", "ML-DSA", "SLH-DSA", "SPHINCS+");
    }

    /** Creates a {@link SignatureContext} for {@code key}; {@code spec} is null where none is needed. */
    public static Closeable create(String algorithmId, KeyUsage usage, Key key, ContextSpec spec)
            throws GeneralSecurityException {
        final String jcaName = switch (algorithmId) {
            case "RSA", "ECDSA" -> {
                if (spec == null) {
                    throw new NoSuchAlgorithmException(algorithmId + " needs a digest");
                }
                yield spec.digest() + "with" + algorithmId;
            }
            case "Ed25519", "Ed448", "ML-DSA", "SLH-DSA" -> algorithmId;
            case "SPHINCS+" -> "SLH-DSA";
            default -> throw new NoSuchAlgorithmException("unsupported algorithm: " + algorithmId);
        };
        final Signature signature = Signature.getInstance(jcaName, PROVIDER);
        if (usage == KeyUsage.SIGN) {
            signature.initSign((PrivateKey) key);
        } else {
            signature.initVerify((PublicKey) key);
        }
        return new SignatureContext(signature, usage, "ECDSA".equals(algorithmId), tagLength(algorithmId, key));
    }

    /** Imports an X.509 SubjectPublicKeyInfo as a public key of the family {@code keyAlgorithmId}. */
    public static PublicKey importPublic(String keyAlgorithmId, AlgorithmKeySpec spec) throws GeneralSecurityException {
        final String factory = switch (keyAlgorithmId) {
            case "RSA", "Ed25519", "Ed448", "ML-DSA", "SLH-DSA" -> keyAlgorithmId;
            case "ECDSA" -> "EC";
            case "SPHINCS+" -> "SLH-DSA";
            default -> throw new NoSuchAlgorithmException("unsupported key algorithm: " + keyAlgorithmId);
        };
        return KeyFactory.getInstance(factory, PROVIDER).generatePublic(new X509EncodedKeySpec(spec.encoded()));
    }

    /** Signature length in bytes for a key; ECDSA counts r||s. */
    private static int tagLength(String algorithmId, Key key) throws GeneralSecurityException {
        if (key instanceof RSAKey rsa) {
            return (rsa.getModulus().bitLength() + 7) / 8;
        }
        if (key instanceof ECKey ec) {
            return 2 * ((ec.getParams().getOrder().bitLength() + 7) / 8);
        }
        if (key instanceof MLDSAKey ml) {
            final String name = ml.getParameterSpec().getName();
            if (name.contains("44")) {
                return 2420;
            }
            if (name.contains("65")) {
                return 3309;
            }
            if (name.contains("87")) {
                return 4627;
            }
        }
        if (key instanceof SLHDSAKey slh) {
            final Matcher m = SLH_DSA_SET.matcher(slh.getParameterSpec().getName().toLowerCase(Locale.ROOT));
            if (m.find()) {
                final boolean small = m.group(2).equals("s");
                return switch (m.group(1)) {
                    case "128" -> small ? 7856 : 17088;
                    case "192" -> small ? 16224 : 35664;
                    default -> small ? 29792 : 49856;
                };
            }
        }
        return switch (algorithmId) {
            case "Ed25519" -> 64;
            case "Ed448" -> 114;
            default -> throw new NoSuchAlgorithmException("unknown signature length for " + algorithmId);
        };
    }
}
