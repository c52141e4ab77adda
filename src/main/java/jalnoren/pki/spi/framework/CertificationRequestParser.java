package jalnoren.pki.spi.framework;

import jalnoren.pki.api.request.CertificationRequest;
import jalnoren.pki.api.request.ParsedCertificationRequest;

/**
 * Parses a framework-specific {@link jalnoren.pki.api.request.CertificationRequest} into a
 * {@link jalnoren.pki.api.request.ParsedCertificationRequest}.
 */
public interface CertificationRequestParser {

    /**
     * Parses a framework-specific {@link jalnoren.pki.api.request.CertificationRequest} into a
     * {@link jalnoren.pki.api.request.ParsedCertificationRequest}.
     *
     * @param request the certification request to parse
     * @return a parsed certification request
     */
    ParsedCertificationRequest parse(CertificationRequest request);
}
