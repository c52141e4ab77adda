/*
 * Declares a generic tracker for asynchronous operations keyed by an operation id. Endpoints are
 * registered under an endpoint id, and handlers subscribe and get back a closeable registration.
 * Operations are submitted with a type, owner, endpoint, creation time and time-to-live, then
 * updated, queried, consumed and swept against a given current time.
 */
package jalnoren.pki.util.async;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public interface AsyncBus<OpId, Owner, EndpointId, Result> {

    void registerEndpoint(EndpointId endpointId, AsyncEndpoint<OpId, Result> endpoint);

    AsyncRegistration subscribe(AsyncHandler<OpId, Owner, EndpointId, Result> handler);
    
    AsyncOperationSnapshot<OpId, Owner, EndpointId> submit(OpId opId, String type, Owner owner, EndpointId endpointId, Instant createdAt, Duration ttl);

    void update(OpId opId, AsyncStatus status, Optional<Result> result);

    Optional<AsyncStatus> status(OpId opId);

    Optional<AsyncOperationSnapshot<OpId, Owner, EndpointId>> snapshot(OpId opId);

    Optional<Result> consumeResult(OpId opId);

    void sweep(Instant now);
}
