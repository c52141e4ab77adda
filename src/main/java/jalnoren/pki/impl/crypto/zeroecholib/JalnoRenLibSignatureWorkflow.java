/*
 * Runs signing and verification to completion inside each submit call, keeps one OperationStatus
 * per random operation id, and pushes every status change to all registered sinks. Signing parses
 * a key reference into private and public aliases, loads the keyring file on first use, checks
 * that the requested algorithm's key family matches the stored key, streams the payload through a
 * signer context to capture its trailing signature, and encodes the result. Verification takes its
 * public key from a keyring alias or an encoded SPKI, decodes the signature, and streams the
 * payload through a verifier holding the expected signature. Interop profiles map external
 * algorithm ids to engine context ids and convert signature formats in both directions.
 */
package jalnoren.pki.impl.crypto.zeroecholib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jalnoren.core.CryptoAlgorithms;
import jalnoren.core.KeyUsage;
import jalnoren.core.alg.common.sig.SignatureInteropProfile;
import jalnoren.core.alg.common.sig.SignatureInteropProfiles;
import jalnoren.core.alg.ecdsa.EcdsaPublicKeySpec;
import jalnoren.core.alg.ed25519.Ed25519PublicKeySpec;
import jalnoren.core.alg.ed448.Ed448PublicKeySpec;
import jalnoren.core.alg.mldsa.MldsaPublicKeySpec;
import jalnoren.core.alg.rsa.RsaPublicKeySpec;
import jalnoren.core.alg.slhdsa.SlhDsaPublicKeySpec;
import jalnoren.core.alg.sphincsplus.SphincsPlusPublicKeySpec;
import jalnoren.core.context.SignatureContext;
import jalnoren.core.io.TailStrippingInputStream;
import jalnoren.core.spec.AlgorithmKeySpec;
import jalnoren.core.spec.ContextSpec;
import jalnoren.core.storage.KeyringStore;
import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.Encoding;
import jalnoren.pki.api.KeyRef;
import jalnoren.pki.api.PkiId;
import jalnoren.pki.spi.crypto.SignatureWorkflow;

/**
 * Signature workflow backed by {@link CryptoAlgorithms} and the engine-neutral {@link KeyringStore}.
 * <p>
 * Contract:
 * <ul>
 *   <li>Operational failures are reported in {@link OperationStatus}, not thrown.</li>
 *   <li>Stateful: stores operation statuses and notifies registered sinks on status changes.</li>
 *   <li>No payload/key material in logs at INFO/WARNING; only {@link PkiId} and short diagnostic reasons.</li>
 * </ul>
 */
public final class JalnoRenLibSignatureWorkflow implements SignatureWorkflow {

    private static final Logger LOG = Logger.getLogger(JalnoRenLibSignatureWorkflow.class.getName());

    /**
     * Detail codes carried by OperationStatus: SUBMITTED goes with RUNNING, and SIGNED, VERIFIED
     * and REJECTED go with SUCCEEDED.
     */
    public static final String DC_SUBMITTED = "SUBMITTED";
    public static final String DC_SIGNED = "SIGNED";
    public static final String DC_VERIFIED = "VERIFIED";
    public static final String DC_REJECTED = "REJECTED";

    /**
     * CANCELLED is set only by cancel(); the remaining codes are FAILED reasons, raised through
     * InvalidRequestException or mapped from caught exceptions.
     */
    public static final String DC_CANCELLED = "CANCELLED";
    public static final String DC_INVALID_KEYREF_SUFFIX = "INVALID_KEYREF_SUFFIX";
    public static final String DC_INVALID_KEYREF_PREFIX = "INVALID_KEYREF_PREFIX";
    public static final String DC_UNSUPPORTED_PUBLICKEY_FORM = "UNSUPPORTED_PUBLICKEY_FORM";
    public static final String DC_INVALID_ALGORITHM_ID = "INVALID_ALGORITHM_ID";

    public static final String DC_ALGORITHM_MISMATCH = "ALGORITHM_MISMATCH";
    public static final String DC_KEYRING_IO_ERROR = "KEYRING_IO_ERROR";
    public static final String DC_KEY_NOT_FOUND = "KEY_NOT_FOUND";
    public static final String DC_CRYPTO_FAILURE = "CRYPTO_FAILURE";
    public static final String DC_UNSUPPORTED_SIGNATURE_ENCODING = "UNSUPPORTED_SIGNATURE_ENCODING";

    public static final String DC_UNKNOWN_OPERATION = "UNKNOWN_OPERATION";

    /**
     * Shared answer for ids that are not in the map, including every id after close(); it is never
     * stored, so no sink is notified of it.
     */
    private static final OperationStatus UNKNOWN_OPERATION_STATUS =
            new OperationStatus(State.FAILED, Instant.EPOCH, Optional.of(DC_UNKNOWN_OPERATION), Optional.empty());

    private final String id;
    private final Path keyringPath;
    /**
     * Every key reference must start with this prefix, which is stripped before the aliases are
     * derived.
     */
    private final String keyRefPrefix;
    /**
     * When true, signing references must end in ".prv" and verification references in ".pub"; when
     * false, a missing suffix is appended instead.
     */
    private final boolean requireComponentSuffix;

    /**
     * Entries are added by every submit and by cancel(), and only close() removes them.
     */
    private final Map<PkiId, OperationStatus> statuses;
    /**
     * Keyed by registration ids from newOperationId(), so each register() call gets its own entry
     * even for the same sink.
     */
    private final Map<PkiId, NotificationSink> sinks;

    /**
     * Keyring is loaded lazily so construction is safe even if the keyring file is created later.
     */
    private volatile KeyringStore keyringOrNull;

    /**
     * Only a null prefix is rejected, so a blank prefix is accepted.
     */
    JalnoRenLibSignatureWorkflow(String id, Path keyringPath, String keyRefPrefix, boolean requireComponentSuffix) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        if (keyringPath == null) {
            throw new IllegalArgumentException("keyringPath must not be null");
        }
        if (keyRefPrefix == null) {
            throw new IllegalArgumentException("keyRefPrefix must not be null");
        }

        this.id = id;
        this.keyringPath = keyringPath;
        this.keyRefPrefix = keyRefPrefix;
        this.requireComponentSuffix = requireComponentSuffix;

        // Both maps are written from caller threads and read by status(), cancel() and
        // putStatus(). putStatus() iterates the sinks while others register or close, so that map
        // is concurrent.
        this.statuses = Collections.synchronizedMap(new HashMap<PkiId, OperationStatus>());
        this.sinks = new ConcurrentHashMap<PkiId, NotificationSink>();
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Set<String> supportedAlgorithms() {
        // Engine algorithms come first in iteration order, then profile ids; an id present in both
        // appears once.
        final Set<String> supported = new LinkedHashSet<String>(CryptoAlgorithms.available());
        supported.addAll(SignatureInteropProfiles.algorithmIds());
        return Collections.unmodifiableSet(supported);
    }

    @Override
    public PkiId submitSign(SignRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }

        // The id is created and RUNNING is published before any validation, so sinks see RUNNING
        // even for requests that fail at once, and the same id is returned on every path.
        final PkiId opId = newOperationId();
        putStatus(opId, new OperationStatus(State.RUNNING, Instant.now(), Optional.of(DC_SUBMITTED), Optional.empty()));

        try {
            // The reference is parsed before the keyring is loaded, so a malformed reference fails
            // without reading the file.
            final KeyRefParts parts = parseKeyRefOrThrow(request.keyRef(), true);
            if (request.algorithmId() == null || request.algorithmId().isBlank()) {
                throw new InvalidRequestException(DC_INVALID_ALGORITHM_ID);
            }

            // An IOException from loading the file propagates to the IOException handler and ends
            // as KEYRING_IO_ERROR.
            final KeyringStore ks = requireKeyringOrThrow();

            final KeyringStore.PrivateWithId prv;
            final KeyringStore.PublicWithId pub;
            try {
                // Both halves are needed: the private key signs, and signStreaming uses the public
                // key only to learn the signature length.
                prv = ks.getPrivateWithId(parts.privateAlias);
                pub = ks.getPublicWithId(parts.publicAlias);
            } catch (final GeneralSecurityException missing) {
                throw new InvalidRequestException(DC_KEY_NOT_FOUND, missing);
            }

            // Only key families are compared, not full ids, so several signature algorithms over
            // the same key family are all accepted for one stored key.
            enforceAlgorithmMatchOrThrow(request.algorithmId(), prv.algorithm());

            final byte[] signatureBytes = signStreaming(request.algorithmId(), prv.key(), pub.key(), request.payload().bytes());
            // BINARY is used when the request states no preferred encoding.
            final Encoding outEnc = request.preferredSignatureEncoding().orElse(Encoding.BINARY);
            // An unsupported encoding ends the operation as FAILED with
            // UNSUPPORTED_SIGNATURE_ENCODING, even though the signature was already computed.
            final EncodedObject signature = encodeSignatureOrThrow(outEnc, signatureBytes);

            final OperationResult result = new OperationResult(Optional.of(signature), Optional.empty());
            putStatus(opId, new OperationStatus(State.SUCCEEDED, Instant.now(), Optional.of(DC_SIGNED), Optional.of(result)));
            return opId;

        } catch (final InvalidRequestException inv) {
            // The exception's own detail code is recorded and nothing is logged, since the code
            // alone describes the rejection.
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(inv.detailCode), Optional.empty()));
            return opId;

        } catch (final IOException io) {
            // Any IOException lands here, from the keyring load or from the signing stream, and
            // all of them are reported as KEYRING_IO_ERROR.
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_KEYRING_IO_ERROR), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Sign failed due to IO (details suppressed)", io);
            }
            return opId;

        } catch (final GeneralSecurityException sec) {
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_CRYPTO_FAILURE), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Sign failed due to security exception (details suppressed)", sec);
            }
            return opId;

        } catch (final RuntimeException ex) {
            // Any unchecked exception, including a failed cast of the created context in
            // signStreaming or an exception thrown by an interop profile, is reported as
            // CRYPTO_FAILURE.
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_CRYPTO_FAILURE), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Sign failed due to runtime exception (details suppressed)", ex);
            }
            return opId;
        }
    }

    @Override
    public PkiId submitVerify(VerifyRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }

        final PkiId opId = newOperationId();
        putStatus(opId, new OperationStatus(State.RUNNING, Instant.now(), Optional.of(DC_SUBMITTED), Optional.empty()));

        try {
            // Unlike signing, the key reference is parsed later, inside resolvePublicKeyOrThrow.
            if (request.algorithmId() == null || request.algorithmId().isBlank()) {
                throw new InvalidRequestException(DC_INVALID_ALGORITHM_ID);
            }

            // The key is resolved before the signature is decoded, so a bad key is reported ahead
            // of a bad signature encoding.
            final PublicKey pub = resolvePublicKeyOrThrow(request);

            // Malformed base64 in a PEM signature throws IllegalArgumentException, which the
            // RuntimeException handler reports as CRYPTO_FAILURE.
            final byte[] sigBytes = decodeSignatureOrThrow(request.signature());
            final boolean ok = verifyStreaming(request.algorithmId(), pub, request.payload().bytes(), sigBytes);

            final OperationResult result = new OperationResult(Optional.empty(), Optional.of(Boolean.valueOf(ok)));
            // A signature that does not match still gives SUCCEEDED with REJECTED; FAILED means
            // verification could not be carried out.
            final String dc = ok ? DC_VERIFIED : DC_REJECTED;
            putStatus(opId, new OperationStatus(State.SUCCEEDED, Instant.now(), Optional.of(dc), Optional.of(result)));
            return opId;

        } catch (final InvalidRequestException inv) {
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(inv.detailCode), Optional.empty()));
            return opId;

        } catch (final IOException io) {
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_KEYRING_IO_ERROR), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Verify failed due to IO (details suppressed)", io);
            }
            return opId;

        } catch (final GeneralSecurityException sec) {
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_CRYPTO_FAILURE), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Verify failed due to security exception (details suppressed)", sec);
            }
            return opId;

        } catch (final RuntimeException ex) {
            putStatus(opId, new OperationStatus(State.FAILED, Instant.now(), Optional.of(DC_CRYPTO_FAILURE), Optional.empty()));
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Verify failed due to runtime exception (details suppressed)", ex);
            }
            return opId;
        }
    }

    @Override
    public OperationStatus status(PkiId operationId) {
        if (operationId == null) {
            throw new IllegalArgumentException("operationId must not be null");
        }
        // The stored instance is returned as is; ids never seen, or cleared by close(), get the
        // shared unknown status.
        final OperationStatus st = statuses.get(operationId);
        if (st == null) {
            return UNKNOWN_OPERATION_STATUS;
        }
        return st;
    }

    @Override
    public boolean cancel(PkiId operationId, String reason) {
        if (operationId == null) {
            throw new IllegalArgumentException("operationId must not be null");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("reason must not be blank");
        }
        // Unknown ids and statuses whose isTerminal() is true are left unchanged and give false.
        final OperationStatus st = statuses.get(operationId);
        if (st == null || st.isTerminal()) {
            return false;
        }

        // Goes through putStatus, so the sinks are notified of the cancellation like any other
        // change.
        putStatus(operationId, new OperationStatus(State.CANCELLED, Instant.now(), Optional.of(DC_CANCELLED), Optional.empty()));
        return true;
    }

    @Override
    public Registration register(final NotificationSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        final PkiId regId = newOperationId();
        sinks.put(regId, sink);
        return new Registration() {
            @Override
            public void close() {
                // Removing a key that is already gone does nothing, so closing a registration
                // twice has no further effect.
                sinks.remove(regId);
            }
        };
    }

    @Override
    public void close() {
        // Clearing the statuses makes status() return the unknown status for every earlier id.
        // Dropping the keyring makes the next submit load the file again, so the object remains
        // usable after close().
        statuses.clear();
        sinks.clear();
        keyringOrNull = null;
    }

    private KeyringStore requireKeyringOrThrow() throws IOException {
        // The volatile field is read once into a local. Two threads racing here may each load the
        // file; each uses the store it loaded, and the last write is the one cached.
        KeyringStore ks = keyringOrNull;
        if (ks != null) {
            return ks;
        }

        // When loading throws, nothing is cached, so the next request tries the file again.
        final KeyringStore loaded = KeyringStore.load(keyringPath);
        keyringOrNull = loaded;
        return loaded;
    }

    private static void enforceAlgorithmMatchOrThrow(String requested, String stored) throws InvalidRequestException {
        // Both ids go through the same reduction, so a null stored algorithm becomes "" and fails
        // to match any non-blank request.
        final String reqKeyAlg = keyAlgorithmId(requested);
        final String storedKeyAlg = keyAlgorithmId(stored);
        if (!reqKeyAlg.equals(storedKeyAlg)) {
            throw new InvalidRequestException(DC_ALGORITHM_MISMATCH);
        }
    }

    private KeyRefParts parseKeyRefOrThrow(KeyRef keyRef, boolean forSigning) throws InvalidRequestException {
        final String raw = keyRef.value();

        if (!raw.startsWith(keyRefPrefix)) {
            throw new InvalidRequestException(DC_INVALID_KEYREF_PREFIX);
        }

        // The suffix checks below apply to the reference without its prefix.
        final String v = raw.substring(keyRefPrefix.length());

        final boolean hasPrv = v.endsWith(".prv");
        final boolean hasPub = v.endsWith(".pub");

        if (requireComponentSuffix) {
            if (forSigning && !hasPrv) {
                throw new InvalidRequestException(DC_INVALID_KEYREF_SUFFIX);
            }
            if (!forSigning && !hasPub) {
                throw new InvalidRequestException(DC_INVALID_KEYREF_SUFFIX);
            }
        }

        // Example with prefix "kr:": "kr:alice.prv" gives v "alice.prv", the private alias
        // "alice.prv" and the public alias "alice.pub"; "kr:alice", allowed only when no suffix is
        // required, gives the same two aliases.
        if (forSigning) {
            final String privateAlias = hasPrv ? v : (v + ".prv");

            // Four is the length of ".prv", so base is the reference without that suffix.
            final String base = hasPrv ? v.substring(0, v.length() - 4) : v;
            final String publicAlias = base + ".pub";

            return new KeyRefParts(privateAlias, publicAlias);
        }

        // For verification both fields hold the public alias; only publicAlias is read by the
        // caller.
        final String publicAlias = hasPub ? v : (v + ".pub");
        return new KeyRefParts(publicAlias, publicAlias);
    }

    private PublicKey resolvePublicKeyOrThrow(VerifyRequest request) throws InvalidRequestException, IOException, GeneralSecurityException {
        // A key reference takes precedence when the request also carries an encoded key.
        if (request.publicKeyRef().isPresent()) {
            final KeyRefParts parts = parseKeyRefOrThrow(request.publicKeyRef().get(), false);
            final KeyringStore ks = requireKeyringOrThrow();

            final KeyringStore.PublicWithId pub;
            try {
                pub = ks.getPublicWithId(parts.publicAlias);
            } catch (final GeneralSecurityException missing) {
                throw new InvalidRequestException(DC_KEY_NOT_FOUND, missing);
            }

            // The family check applies only to keyring keys; an encoded key is imported under the
            // family derived from the request itself, so it cannot mismatch.
            enforceAlgorithmMatchOrThrow(request.algorithmId(), pub.algorithm());
            return pub.key();
        }

        if (request.publicKeyEncoded().isPresent()) {
            final byte[] spki = decodePublicKeyOrThrow(request.publicKeyEncoded().get());

            final AlgorithmKeySpec spec = createPublicKeySpecOrThrow(request.algorithmId(), spki);
            final String keyAlg = keyAlgorithmId(request.algorithmId());

            try {
                return CryptoAlgorithms.importPublic(keyAlg, spec);
            } catch (final GeneralSecurityException ex) {
                // Import failure is wrapped as an InvalidRequestException, so it ends as
                // CRYPTO_FAILURE without the FINE log of the GeneralSecurityException handler.
                throw new InvalidRequestException(DC_CRYPTO_FAILURE, ex);
            }
        }

        throw new InvalidRequestException(DC_UNSUPPORTED_PUBLICKEY_FORM);
    }

    private static byte[] decodePublicKeyOrThrow(EncodedObject publicKey) throws InvalidRequestException {
        // DER and BINARY are both passed on as raw bytes, cloned so later changes to the request's
        // array cannot reach the key import.
        if (publicKey.encoding() == Encoding.DER || publicKey.encoding() == Encoding.BINARY) {
            return publicKey.bytes().clone();
        }

        if (publicKey.encoding() == Encoding.PEM) {
            // Malformed base64 throws IllegalArgumentException here, which submitVerify reports as
            // CRYPTO_FAILURE.
            final String text = new String(publicKey.bytes(), StandardCharsets.US_ASCII);
            return pemUnwrap(text);
        }

        throw new InvalidRequestException(DC_UNSUPPORTED_PUBLICKEY_FORM);
    }

    /**
     * Builds a {@link AlgorithmKeySpec} for public key import based on the key algorithm derived from
     * {@code algorithmId}.
     */
    private static AlgorithmKeySpec createPublicKeySpecOrThrow(String algorithmId, byte[] spkiDer) throws InvalidRequestException {
        final String keyAlg = keyAlgorithmId(algorithmId);
        if (keyAlg == null || keyAlg.isBlank()) {
            throw new InvalidRequestException(DC_UNSUPPORTED_PUBLICKEY_FORM);
        }

        final AlgorithmKeySpec spec;
        // The case labels must equal the family names that keyAlgorithmId returns; every supported
        // family receives the same SPKI bytes, and any other family is reported as
        // UNSUPPORTED_PUBLICKEY_FORM.
        switch (keyAlg) {
            case "RSA":
                spec = new RsaPublicKeySpec(spkiDer);
                break;
            case "ECDSA":
                spec = new EcdsaPublicKeySpec(spkiDer);
                break;
            case "Ed25519":
                spec = new Ed25519PublicKeySpec(spkiDer);
                break;
            case "Ed448":
                spec = new Ed448PublicKeySpec(spkiDer);
                break;
            case "ML-DSA":
                spec = new MldsaPublicKeySpec(spkiDer);
                break;
            case "SPHINCS+":
                spec = new SphincsPlusPublicKeySpec(spkiDer);
                break;
            case "SLH-DSA":
                spec = new SlhDsaPublicKeySpec(spkiDer);
                break;
            default:
                throw new InvalidRequestException(DC_UNSUPPORTED_PUBLICKEY_FORM);
        }

        return spec;
    }

    private static String keyAlgorithmId(String algorithmId) {
        if (algorithmId == null) {
            // Null becomes "" so that callers can compare and switch without null checks.
            return "";
        }

        // A profile's key family takes precedence over the suffix rules below.
        final Optional<SignatureInteropProfile> profile = SignatureInteropProfiles.resolve(algorithmId.trim());
        if (profile.isPresent()) {
            return profile.get().keyAlgorithmId();
        }

        final String a = algorithmId.trim();
        // Used only when no profile resolves: "SHA256withRSA" gives "RSA", "SHA384withECDSA" gives
        // "ECDSA", and any other id, such as "Ed25519", is returned trimmed but otherwise
        // unchanged.
        if (a.endsWith("withRSA")) {
            return "RSA";
        }
        if (a.endsWith("withECDSA")) {
            return "ECDSA";
        }
        return a;
    }

    private static byte[] signStreaming(String algorithmId, PrivateKey prv, PublicKey pub, byte[] msg)
            throws GeneralSecurityException, IOException {

        // Without a profile, the id itself names the engine context and the context spec is null.
        final Optional<SignatureInteropProfile> profile = SignatureInteropProfiles.resolve(algorithmId);
        final String contextAlgorithmId =
                profile.map(SignatureInteropProfile::contextAlgorithmId).orElse(algorithmId);
        final ContextSpec contextSpec =
                profile.map(SignatureInteropProfile::contextSpec).orElse(null);

        // Determine the fixed signature length from a verifier context
        final int sigLen;
        // The verifier context is opened only to read tagLength(), the length of the signature
        // that signer.wrap appends after the payload; it is closed before signing starts.
        try (SignatureContext verifier = (SignatureContext) CryptoAlgorithms.create(
                contextAlgorithmId, KeyUsage.VERIFY, pub, contextSpec)) {
            sigLen = verifier.tagLength();
        }

        try (SignatureContext signer = (SignatureContext) CryptoAlgorithms.create(
                contextAlgorithmId, KeyUsage.SIGN, prv, contextSpec)) {

            // A one-element array, because the anonymous stream below can capture only effectively
            // final locals.
            final byte[][] sigHolder = new byte[1][];
            // The signer's stream yields the payload followed by the signature;
            // TailStrippingInputStream holds back the final sigLen bytes and hands them to
            // processTail, which keeps a copy.
            try (InputStream in = new TailStrippingInputStream(signer.wrap(new ByteArrayInputStream(msg)), sigLen, 8192) {
                @Override
                protected void processTail(byte[] tail) throws IOException {
                    sigHolder[0] = (tail == null) ? null : tail.clone();
                }
            }) {
                // The whole stream must be drained so that the signer consumes all input and the
                // tail is delivered; the payload bytes themselves are discarded.
                in.transferTo(OutputStream.nullOutputStream());
            }

            final byte[] sig = sigHolder[0];
            // A missing or empty tail becomes a GeneralSecurityException and is reported as
            // CRYPTO_FAILURE.
            if (sig == null || sig.length == 0) {
                throw new GeneralSecurityException("Signature trailer missing.");
            }
            if (profile.isPresent()) {
                // Converts the engine's signature format into the profile's external format.
                return profile.get().internalToExternalSignature(sig);
            }
            return sig;
        }
    }

    private static boolean verifyStreaming(String algorithmId, PublicKey pub, byte[] msg, byte[] externalSignature)
            throws GeneralSecurityException, IOException {

        final Optional<SignatureInteropProfile> profile = SignatureInteropProfiles.resolve(algorithmId);
        final String contextAlgorithmId =
                profile.map(SignatureInteropProfile::contextAlgorithmId).orElse(algorithmId);
        final ContextSpec contextSpec =
                profile.map(SignatureInteropProfile::contextSpec).orElse(null);
        // Profiles convert the caller's external signature into the engine's format; without a
        // profile the bytes are used unchanged.
        byte[] internalSignature = externalSignature;
        if (profile.isPresent()) {
            internalSignature = profile.get().externalToInternalSignature(externalSignature);
        }

        try (SignatureContext verifier = (SignatureContext) CryptoAlgorithms.create(
                contextAlgorithmId, KeyUsage.VERIFY, pub, contextSpec)) {
            // The expected signature must be set before reading, since the check is made while the
            // stream is consumed.
            verifier.setExpectedTag(internalSignature);

            try (InputStream in = verifier.wrap(new ByteArrayInputStream(msg))) {
                // Draining to the end is what triggers the comparison; the payload bytes are
                // discarded.
                in.transferTo(OutputStream.nullOutputStream());
            }
            // Reaching this line means the whole stream was read without a mismatch being
            // reported.
            return true;
        } catch (final IOException mismatch) {
            // The verifier reports a signature that does not match from the stream; a context the
            // engine cannot create propagates and ends FAILED.
            return false;
        }
    }

    private static EncodedObject encodeSignatureOrThrow(Encoding encoding, byte[] sigBytes) throws InvalidRequestException {
        // BINARY and DER both hold the raw signature bytes, with no DER wrapping added and no copy
        // made.
        if (encoding == Encoding.BINARY || encoding == Encoding.DER) {
            return new EncodedObject(encoding, sigBytes);
        }
        if (encoding == Encoding.PEM) {
            // The label appears in the BEGIN and END lines; pemUnwrap does not check it.
            final String pem = pemWrap("JALNOREN SIGNATURE", sigBytes);
            return new EncodedObject(Encoding.PEM, pem.getBytes(StandardCharsets.US_ASCII));
        }
        throw new InvalidRequestException(DC_UNSUPPORTED_SIGNATURE_ENCODING);
    }

    private static byte[] decodeSignatureOrThrow(EncodedObject signature) throws InvalidRequestException {
        // The bytes are cloned, as for public keys, so the request's array is not shared with the
        // verifier.
        if (signature.encoding() == Encoding.BINARY || signature.encoding() == Encoding.DER) {
            return signature.bytes().clone();
        }
        if (signature.encoding() == Encoding.PEM) {
            final String text = new String(signature.bytes(), StandardCharsets.US_ASCII);
            return pemUnwrap(text);
        }
        throw new InvalidRequestException(DC_UNSUPPORTED_SIGNATURE_ENCODING);
    }

    private static String pemWrap(String label, byte[] data) {
        // The MIME encoder breaks lines every 64 characters with "\n" and adds none at the end;
        // for example, 96 bytes give 128 characters on two lines, and the END line follows after
        // one more "\n".
        final String b64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(data);
        return "-----BEGIN " + label + "-----\n" + b64 + "\n-----END " + label + "-----\n";
    }

    private static byte[] pemUnwrap(String pem) {
        // Removing "\r" handles CRLF input. Header and footer lines are dropped by prefix alone,
        // whatever their label; every other non-blank line is trimmed and joined, including text
        // outside the markers. The basic decoder then throws IllegalArgumentException on any
        // character outside the base64 alphabet.
        final String[] lines = pem.replace("\r", "").split("\n");
        final StringBuilder b64 = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("-----BEGIN ") || line.startsWith("-----END ")) {
                continue;
            }
            final String t = line.trim();
            if (!t.isEmpty()) {
                b64.append(t);
            }
        }
        return Base64.getDecoder().decode(b64.toString());
    }

    private void putStatus(PkiId id, OperationStatus st) {
        // The status is stored before sinks are called, so a sink that calls status() from its
        // callback sees the new value.
        statuses.put(id, st);
        // Sinks run on the caller's thread in turn. Iterating a ConcurrentHashMap does not throw
        // when sinks register or close during a notification.
        for (final NotificationSink sink : sinks.values()) {
            try {
                sink.onStatusChanged(id, st);
            } catch (Throwable ignore) {
                LOG.log(Level.FINE, "cannot put status, ignoring", ignore);
                // Notification errors must not affect operation state/status.
            }
        }
    }

    private static PkiId newOperationId() {
        // Random UUIDs serve as both operation and registration ids; the two kinds live in
        // separate maps.
        return new PkiId(UUID.randomUUID().toString());
    }

    /**
     * For signing the two aliases differ only in suffix; for verification both hold the same
     * public alias.
     */
    private static final class KeyRefParts {
        private final String privateAlias;
        private final String publicAlias;

        private KeyRefParts(String privateAlias, String publicAlias) {
            this.privateAlias = privateAlias;
            this.publicAlias = publicAlias;
        }
    }

    /**
     * A checked exception that carries a detail code; the submit methods catch it and turn it into
     * a FAILED status, so it never reaches callers.
     */
    private static final class InvalidRequestException extends Exception {
        private static final long serialVersionUID = 2058759559902131220L;
        private final String detailCode;

        private InvalidRequestException(String detailCode) {
            super(detailCode);
            this.detailCode = detailCode;
        }

        private InvalidRequestException(String detailCode, Throwable cause) {
            super(detailCode, cause);
            this.detailCode = detailCode;
        }
    }
}
