package jalnoren.pki.spi.framework;

import jalnoren.pki.api.attr.AttributeSet;

/**
 * Normalizes and/or enriches framework attributes after provider-specific processing.
 */
public interface FrameworkAttributeMapper {

    /**
     * Normalizes/enriches attributes produced by a framework processing stage.
     *
     * @param attrs the input attribute set
     * @return the normalized output attribute set
     */
    AttributeSet normalize(AttributeSet attrs);
}
