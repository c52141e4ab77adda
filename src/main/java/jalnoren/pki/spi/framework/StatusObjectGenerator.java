package jalnoren.pki.spi.framework;

import jalnoren.pki.api.status.StatusObject;
import jalnoren.pki.api.status.StatusObjectGenerateCommand;

/**
 * Generates status objects for a framework.
 */
public interface StatusObjectGenerator {

    /**
     * Generates a status object.
     *
     * @param cmd the status object generation command
     * @return the generated status object
     */
    StatusObject generate(StatusObjectGenerateCommand cmd);
}
