package jalnoren.pki.impl.fs;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import jalnoren.pki.api.PkiId;

/**
 * Turns ids into file and folder names.
 *
 * <p>Letters, digits, '-' and '_' stand as they are; every other UTF-8 byte, '%' and '.' among
 * them, becomes '%' and two upper-case hex digits. Two different ids never share a name, and no
 * name holds a separator or is "." or "..".</p>
 */
final class FsUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private FsUtil() {
    }

    static String safeId(PkiId id) {
        Objects.requireNonNull(id, "id");
        return safeSegment(id.value());
    }

    static String safeSegment(String value) {
        Objects.requireNonNull(value, "value");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("value must not be empty");
        }
        final StringBuilder sb = new StringBuilder(value.length() + 8);
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
        }
        return sb.toString();
    }
}
