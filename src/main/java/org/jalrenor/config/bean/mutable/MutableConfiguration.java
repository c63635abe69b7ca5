package org.jalrenor.config.bean.mutable;

import org.jalrenor.config.bean.Configuration;

/**
 * A configuration that can be changed, implemented by the caller.
 */
public interface MutableConfiguration extends Configuration {

    /**
     * Clears the system properties that carry secret values.
     */
    void clearSecretSystemProperties();

    /**
     * Copies the secret values of the given configuration over the ones of this configuration.
     *
     * @param secretConfiguration configuration read from the secret file
     */
    void overrideSecretPropertyValues(MutableConfiguration secretConfiguration);
}
