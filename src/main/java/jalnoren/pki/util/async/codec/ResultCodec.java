/*
 * Converts operation results to and from strings, and reports whether results are persisted at
 * all.
 */
package jalnoren.pki.util.async.codec;

import java.util.Optional;

public interface ResultCodec<R> {

    String encode(R result);

    R decode(String value);

    default boolean persistsResults() {
        return true;
    }

    /**
     * Returns a codec for setups that keep no results: it reports persistsResults as false, and
     * its encode and decode throw UnsupportedOperationException.
     */
    static <R> ResultCodec<R> none() {
        return new ResultCodec<>() {
            @Override
            public String encode(R result) {
                throw new UnsupportedOperationException("Result persistence disabled.");
            }

            @Override
            public R decode(String value) {
                throw new UnsupportedOperationException("Result persistence disabled.");
            }

            @Override
            public boolean persistsResults() {
                return false;
            }
        };
    }

    /**
     * A null, empty or whitespace-only value yields an empty Optional without calling decode, so
     * even the none() codec is safe to call here on blank input.
     */
    default Optional<R> decodeOptional(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(decode(value));
    }
}
