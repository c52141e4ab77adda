/*
 * Passes attribute sets through unchanged after rejecting null. No attribute is renamed, filtered
 * or converted.
 */
package jalnoren.pki.impl.framework.x509.bc;

import jalnoren.pki.api.attr.AttributeSet;
import jalnoren.pki.spi.framework.FrameworkAttributeMapper;

public final class BcX509FrameworkAttributeMapper implements FrameworkAttributeMapper {

	@Override
	public AttributeSet normalize(AttributeSet input) {
		if (input == null) {
			throw new IllegalArgumentException("input must not be null");
		}
		return input;
	}
}
