/*
 * Converts ids of type T to and from a string form.
 */
package jalnoren.pki.util.async.codec;

public interface IdCodec<T> {

    String encode(T id);

    T decode(String value);
}
