/*
 * Pairs raw bytes with their encoding, and refuses a null encoding or a null or zero-length array.
 */
package jalnoren.pki.api;

/** Raw bytes in a specific encoding. */
public record EncodedObject(Encoding encoding, byte[] bytes) {
  public EncodedObject {
    if (encoding == null) {
      throw new IllegalArgumentException("encoding must not be null");
    }
    if (bytes == null || bytes.length == 0) {
      throw new IllegalArgumentException("bytes must not be null/empty");
    }
  }
}
