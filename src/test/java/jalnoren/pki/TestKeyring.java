/*
 * Generates JCA key pairs and appends them to a keyring text file as one ".prv" and one ".pub"
 * line per alias. Each line holds the alias name, a family word and the Base64 of the key's DER
 * encoding.
 */
package jalnoren.pki;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/** Test helper: generates key pairs and writes them as keyring entries (see KeyringStore). */
public final class TestKeyring {

    private TestKeyring() {
    }

    public static KeyPair generate(String jcaAlgorithm, AlgorithmParameterSpec params) throws GeneralSecurityException {
        final KeyPairGenerator g = KeyPairGenerator.getInstance(jcaAlgorithm);
        // A null params leaves the generator uninitialised, so it uses its provider defaults.
        if (params != null) {
            g.initialize(params);
        }
        return g.generateKeyPair();
    }

    /**
     * The curve is always P-256, secp256r1.
     */
    public static KeyPair ec() throws GeneralSecurityException {
        return generate("EC", new ECGenParameterSpec("secp256r1"));
    }

    /** Appends {@code <alias>.prv} and {@code <alias>.pub} entries of the given family. */
    public static void add(Path keyring, String alias, String family, KeyPair kp) throws IOException {
        final Base64.Encoder b64 = Base64.getEncoder();
        final String lines = alias + ".prv " + family + " " + b64.encodeToString(kp.getPrivate().getEncoded()) + "\n"
                + alias + ".pub " + family + " " + b64.encodeToString(kp.getPublic().getEncoded()) + "\n";
        // CREATE with APPEND makes the file on first use and adds to it afterwards; entries are
        // never replaced.
        Files.writeString(keyring, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
