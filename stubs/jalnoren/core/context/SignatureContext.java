/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import jalnoren.core.KeyUsage;

/**
 * A signing or verifying context over one key. Its wrapped stream yields the message unchanged;
 * a SIGN context then appends the signature, exactly {@link #tagLength()} bytes, and a VERIFY
 * context checks the expected tag at the end of the message and throws when it does not verify.
 * ECDSA tags are r||s, each half as long as the other; every other tag is the JCA signature.
 */
public final class SignatureContext implements Closeable {

    private final Signature signature;
    private final KeyUsage usage;
    private final boolean rawEcdsa;
    private final int tagLength;
    private byte[] expectedTag;

    public SignatureContext(Signature signature, KeyUsage usage, boolean rawEcdsa, int tagLength) {
        this.signature = signature;
        this.usage = usage;
        this.rawEcdsa = rawEcdsa;
        this.tagLength = tagLength;
    }

    public int tagLength() {
        return tagLength;
    }

    public void setExpectedTag(byte[] tag) {
        if (usage != KeyUsage.VERIFY) {
            throw new IllegalStateException("expected tag is for a VERIFY context");
        }
        this.expectedTag = tag.clone();
    }

    public InputStream wrap(InputStream message) {
        return new InputStream() {
            private byte[] trailer;
            private int trailerPos;

            @Override
            public int read() throws IOException {
                final byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (trailer == null) {
                    final int n = message.read(b, off, len);
                    try {
                        if (n > 0) {
                            signature.update(b, off, n);
                            return n;
                        }
                        if (n == 0) {
                            return 0;
                        }
                        trailer = finish();
                    } catch (GeneralSecurityException ex) {
                        throw new IOException(ex.getMessage(), ex);
                    }
                }
                if (trailerPos >= trailer.length) {
                    return -1;
                }
                final int n = Math.min(len, trailer.length - trailerPos);
                System.arraycopy(trailer, trailerPos, b, off, n);
                trailerPos += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                message.close();
            }
        };
    }

    /** Signs and returns the tag, or verifies and returns nothing to append. */
    private byte[] finish() throws GeneralSecurityException, IOException {
        if (usage == KeyUsage.SIGN) {
            final byte[] sig = signature.sign();
            return rawEcdsa ? derToRaw(sig, tagLength / 2) : sig;
        }
        if (expectedTag == null) {
            throw new GeneralSecurityException("no expected tag set");
        }
        final byte[] sig = rawEcdsa ? rawToDer(expectedTag) : expectedTag;
        if (!signature.verify(sig)) {
            throw new GeneralSecurityException("signature does not verify");
        }
        return new byte[0];
    }

    /**
     * DER SEQUENCE { r, s } to r||s, each half {@code half} bytes long; a {@code half} of 0 takes
     * the length of the longer value.
     */
    public static byte[] derToRaw(byte[] der, int half) throws IOException {
        final ASN1Sequence seq = ASN1Sequence.getInstance(der);
        if (seq.size() != 2) {
            throw new IOException("ECDSA signature is not a pair of integers");
        }
        final BigInteger[] rs = {ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue(),
                ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue()};
        if (half == 0) {
            half = Math.max(1, (Math.max(rs[0].bitLength(), rs[1].bitLength()) + 7) / 8);
        }
        final byte[] out = new byte[2 * half];
        for (int i = 0; i < 2; i++) {
            final byte[] mag = rs[i].toByteArray();
            final int start = mag.length > 1 && mag[0] == 0 ? 1 : 0;
            final int len = mag.length - start;
            if (len > half) {
                throw new IOException("ECDSA signature value too long");
            }
            System.arraycopy(mag, start, out, i * half + half - len, len);
        }
        return out;
    }

    /** r||s, two halves of equal length, to DER SEQUENCE { r, s }. */
    public static byte[] rawToDer(byte[] raw) throws IOException {
        if (raw.length == 0 || raw.length % 2 != 0) {
            throw new IOException("ECDSA r||s must have two halves of equal length");
        }
        final int half = raw.length / 2;
        final BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 0, half));
        final BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, half, raw.length));
        return new DERSequence(new ASN1Integer[] {new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
    }

    @Override
    public void close() {
        expectedTag = null;
    }
}
