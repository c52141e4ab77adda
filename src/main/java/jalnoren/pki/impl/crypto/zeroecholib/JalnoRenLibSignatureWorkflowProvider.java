/*
 * Validates a string-keyed provider configuration and builds a signature workflow from it.
 * validateConfig requires a keyring path, rejects a blank prefix and rejects a suffix flag other
 * than true or false, and it only logs unknown keys. allocate runs the same validation first and
 * then reads the values with their defaults, so a config that fails validation never reaches the
 * workflow constructor.
 */
package jalnoren.pki.impl.crypto.zeroecholib;

import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.pki.spi.ProviderConfig;
import jalnoren.pki.spi.crypto.SignatureWorkflow;
import jalnoren.pki.spi.crypto.SignatureWorkflowProvider;

/**
 * Provider for the jalnoren-lib signature workflow.
 */
public final class JalnoRenLibSignatureWorkflowProvider implements SignatureWorkflowProvider {

    private static final Logger LOG = Logger.getLogger(JalnoRenLibSignatureWorkflowProvider.class.getName());

    /** Required configuration key for the KeyRing file path. */
    private static final String KEY_KEYRING_PATH = "keyringPath";

    /**
     * Optional configuration key for the KeyRef id prefix (defaults to "jalnoren-lib:"; must not be blank).
     */
    private static final String KEY_KEYREF_PREFIX = "keyRefPrefix";

    /**
     * Optional configuration key ("true" or "false", defaults to true) that requires a component suffix.
     */
    private static final String KEY_REQUIRE_SUFFIX = "requireComponentSuffix";

    @Override
    public String id() {
        return "jalnoren-lib";
    }

    @Override
    public Set<String> supportedKeys() {
        return Set.of(KEY_KEYRING_PATH, KEY_KEYREF_PREFIX, KEY_REQUIRE_SUFFIX);
    }

    @Override
    public void validateConfig(ProviderConfig config) {
        SignatureWorkflowProvider.super.validateConfig(config);

        String keyringPath = config.require(KEY_KEYRING_PATH);
        // The result is discarded; Path.of throws InvalidPathException when the string cannot form
        // a path on this file system, so a malformed path fails here instead of later.
        Path.of(keyringPath);

        config.get(KEY_KEYREF_PREFIX).ifPresent(v -> {
            if (v.isBlank()) {
                throw new IllegalArgumentException("Configuration key '" + KEY_KEYREF_PREFIX + "' must not be blank.");
            }
        });

        config.get(KEY_REQUIRE_SUFFIX).ifPresent(v -> {
            // Case is ignored, so "TRUE" and "False" pass, while values such as "yes" or "1" are
            // rejected.
            if (!"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
                throw new IllegalArgumentException(
                        "Configuration key '" + KEY_REQUIRE_SUFFIX + "' must be 'true' or 'false'.");
            }
        });

        for (String k : config.properties().keySet()) {
            // Unknown keys only produce a warning and never fail validation; the isLoggable check
            // skips building the message when warnings are off.
            if (!supportedKeys().contains(k) && LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Ignoring unknown signature workflow configuration key: " + k);
            }
        }
    }

    @Override
    public SignatureWorkflow allocate(ProviderConfig config) {
        validateConfig(config);

        String keyringPath = config.require(KEY_KEYRING_PATH);
        String prefix = config.get(KEY_KEYREF_PREFIX).orElse("jalnoren-lib:");
        // Validation has already limited the value to true or false in any case, so parseBoolean
        // maps it exactly ("TRUE" gives true); an absent key gives true.
        boolean requireSuffix = config.get(KEY_REQUIRE_SUFFIX).map(Boolean::parseBoolean).orElse(Boolean.TRUE);

        return new JalnoRenLibSignatureWorkflow(id(), Path.of(keyringPath), prefix, requireSuffix);
    }
}
