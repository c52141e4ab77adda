/*
 * Single-method callback that receives each delivered async event.
 */
package jalnoren.pki.util.async;

@FunctionalInterface
public interface AsyncHandler<OpId, Owner, Eid, Result> {
    
    void onEvent(AsyncEvent<OpId, Owner, Eid, Result> event);
}
