/*
 * Per-endpoint lookup of an operation's status and result by id.
 */
package jalnoren.pki.util.async;

import java.util.Optional;

public interface AsyncEndpoint<OpId, Res> {

    Optional<AsyncStatus> status(OpId opId);

    Optional<Res> result(OpId opId);
}
