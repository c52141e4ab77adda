package jalnoren.pki.spi.publish;

import jalnoren.pki.api.EncodedObject;
import jalnoren.pki.api.publication.PublicationTarget;

/**
 * Publisher implementations publish EncodedObjects to implementation-defined targets.
 */
public interface Publisher {
    
    /**
     * Publishes an EncodedObject to a PublicationTarget.
     * 
     * @param target the publication target
     * @param object the encoded object to publish
     */
    void publish(PublicationTarget target, EncodedObject object);
}
