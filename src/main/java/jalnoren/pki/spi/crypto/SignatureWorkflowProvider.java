package jalnoren.pki.spi.crypto;

import jalnoren.pki.spi.ConfigurableProvider;

/**
 * SPI provider for {@link SignatureWorkflow} implementations.
 *
 * <p>
 * Typical implementations:
 * <ul>
 *   <li>local in-memory executor (testing / small deployments),</li>
 *   <li>HSM pool worker,</li>
 *   <li>queue-backed backend (JMS/Kafka/...),</li>
 *   <li>remote signature server integration.</li>
 * </ul>
 */
public interface SignatureWorkflowProvider extends ConfigurableProvider<SignatureWorkflow> {
}
