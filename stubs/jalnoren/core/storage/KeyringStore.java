/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A keyring read from a UTF-8 text file. Each line is one entry of three fields separated by
 * white space:
 *
 * <pre>
 * # comment lines and blank lines are skipped
 * &lt;alias&gt; &lt;algorithm&gt; &lt;Base64 of the key's DER&gt;
 * signer.prv ECDSA MIGHAgEAMBMG...
 * signer.pub ECDSA MFkwEwYHKoZI...
 * </pre>
 *
 * An alias ending in {@code .prv} holds a PKCS#8 private key, one ending in {@code .pub} an X.509
 * SubjectPublicKeyInfo ({@code key.getEncoded()} of a JDK key gives either). The algorithm is the
 * key family the entry is used for: {@code RSA}, {@code ECDSA}, {@code Ed25519}, {@code Ed448},
 * {@code ML-DSA}, {@code SLH-DSA} or {@code SPHINCS+}.
 */
public final class KeyringStore {

    static {
        // Fills Bouncy Castle's key converters, which getPrivateKey and getPublicKey use.
        new BouncyCastleProvider();
    }

    public record PrivateWithId(String id, String algorithm, PrivateKey key) {
    }

    public record PublicWithId(String id, String algorithm, PublicKey key) {
    }

    private final Map<String, PrivateWithId> privates = new HashMap<>();
    private final Map<String, PublicWithId> publics = new HashMap<>();

    private KeyringStore() {
    }

    /** Reads a keyring file; an unreadable file or a malformed entry is an IOException. */
    public static KeyringStore load(Path path) throws IOException {
        final KeyringStore ks = new KeyringStore();
        final List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] f = line.split("\\s+");
            if (f.length != 3) {
                throw new IOException("keyring line " + (i + 1) + ": expected alias, algorithm and key");
            }
            try {
                final byte[] der = Base64.getDecoder().decode(f[2]);
                if (f[0].endsWith(".prv")) {
                    final PrivateKey key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(der));
                    ks.privates.put(f[0], new PrivateWithId(f[0], f[1], requireKey(key)));
                } else if (f[0].endsWith(".pub")) {
                    final PublicKey key = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(der));
                    ks.publics.put(f[0], new PublicWithId(f[0], f[1], requireKey(key)));
                } else {
                    throw new IOException("alias must end in .prv or .pub");
                }
            } catch (IOException | RuntimeException ex) {
                throw new IOException("keyring line " + (i + 1) + ": " + ex.getMessage(), ex);
            }
        }
        return ks;
    }

    public PrivateWithId getPrivateWithId(String alias) throws GeneralSecurityException {
        final PrivateWithId entry = privates.get(alias);
        if (entry == null) {
            throw new KeyStoreException("no private key " + alias);
        }
        return entry;
    }

    public PublicWithId getPublicWithId(String alias) throws GeneralSecurityException {
        final PublicWithId entry = publics.get(alias);
        if (entry == null) {
            throw new KeyStoreException("no public key " + alias);
        }
        return entry;
    }

    private static <K> K requireKey(K key) throws IOException {
        if (key == null) {
            throw new IOException("unsupported key type");
        }
        return key;
    }
}
